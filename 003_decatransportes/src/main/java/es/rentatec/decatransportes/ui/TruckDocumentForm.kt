/*
 * Builds and shows the editable request for a goods DeCA sheet, then hands it to the caller
 * unchanged on submit. newTruckDocumentRequest makes the first request, either from company
 * defaults or from an existing document. TruckDocumentForm keeps that request in remembered state,
 * and each picker, chip and text field swaps in a copy with one field changed, so the request on
 * screen is exactly what onSubmit receives. PickField and SuggestField are dropdown helpers that
 * only report picks through their callbacks. A dialog, opened by setting resourceKind, gathers a
 * plate and details for a new vehicle or trailer and passes them to onAddResource; the vehicle and
 * trailer lists come only from the caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDefaults
import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle

import java.time.LocalDate

/**
 * The form's starting request: a revision keeps the document's date and names it as replaced, a
 * repeat copies the document for [today], and a new form starts from the company's defaults.
 */
internal fun newTruckDocumentRequest(
    companyId: Long,
    defaults: TruckDefaults,
    source: TruckDocument?,
    revision: Boolean,
    today: String = LocalDate.now().toString(),
): CreateTruckDocumentRequest = if (source == null) {
    // With no source, every field but companyId and serviceDate comes from defaults.
    // replacesDocumentId is not passed, so it keeps the request type's default value.
    CreateTruckDocumentRequest(
        companyId = companyId,
        driverMembershipId = defaults.driverMembershipId,
        vehicleId = defaults.vehicleId,
        trailerId = defaults.trailerId,
        transportScope = defaults.transportScope,
        serviceDate = today,
        contractualShipperName = defaults.contractualShipperName,
        contractualShipperTaxId = defaults.contractualShipperTaxId,
        contractualShipperAddress = defaults.contractualShipperAddress,
        origin = defaults.origin,
        destination = defaults.destination,
        goodsNature = defaults.goodsNature,
        goodsQuantity = defaults.goodsQuantity,
        specialCirculationAuth = defaults.specialCirculationAuth,
        observations = defaults.observations,
    )
} else {
    // A repeat (revision false) gets today's date and replacesDocumentId 0. A revision keeps the
    // source's date and points at its id, so revising document 12 gives replacesDocumentId 12. The
    // driver comes from the document's companyMembershipId, and modificationReason is not copied,
    // so a revision starts without a reason.
    CreateTruckDocumentRequest(
        companyId = companyId,
        driverMembershipId = source.companyMembershipId,
        vehicleId = source.vehicleId,
        trailerId = source.trailerId,
        transportScope = source.transportScope,
        serviceDate = if (revision) source.serviceDate else today,
        contractualShipperName = source.contractualShipperName,
        contractualShipperTaxId = source.contractualShipperTaxId,
        contractualShipperAddress = source.contractualShipperAddress,
        origin = source.origin,
        destination = source.destination,
        goodsNature = source.goodsNature,
        goodsQuantity = source.goodsQuantity,
        specialCirculationAuth = source.specialCirculationAuth,
        observations = source.observations,
        replacesDocumentId = if (revision) source.id else 0L,
    )
}

/** The goods DeCA form: a new sheet, a repeat of [source] or a revision of [revision]. */
@Composable
internal fun TruckDocumentForm(
    company: TruckCompanyAccess,
    defaults: TruckDefaults,
    drivers: List<TruckDriver>,
    vehicles: List<TruckVehicle>,
    trailers: List<TruckTrailer>,
    source: TruckDocument?,
    revision: TruckDocument?,
    busy: Boolean,
    canAddResources: Boolean,
    onAddResource: (kind: String, plate: String, type: String, authorization: String) -> Unit,
    onSubmit: (CreateTruckDocumentRequest) -> Unit,
    onCancel: () -> Unit,
) {
    // The request survives recomposition but is rebuilt, dropping edits, when the company id,
    // source id or revision id changes. defaults is not a key, so new defaults do not reset an
    // open form. Only source is read for prefill: a revision arriving with a null source starts
    // from the defaults branch.
    var request by remember(company.companyId, source?.id, revision?.id) {
        mutableStateOf(newTruckDocumentRequest(company.companyId, defaults, source, revision != null))
    }
    // Null hides the add dialog; "vehicle" or "trailer" opens it for that kind.
    var resourceKind by remember { mutableStateOf<String?>(null) }
    val s = company.suggestions
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // When both revision and source are given, the revision title wins.
        Text(
            when {
                revision != null -> "Rectificar DeCA ${revision.id} (versión ${revision.version})"
                source != null -> "Repetir DeCA ${source.id}"
                else -> "Nuevo DeCA de mercancías"
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // Inactive drivers are hidden except the one already on the request, so a copied sheet
        // whose driver was since deactivated still shows that driver instead of "Elegir…". A blank
        // driver name falls back to the email.
        PickField(
            "Camionero",
            drivers.filter { it.active || it.membershipId == request.driverMembershipId }.map { it.membershipId to it.driverName.ifBlank { it.email } },
            request.driverMembershipId
        ) { request = request.copy(driverMembershipId = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                PickField(
                    "Vehículo",
                    vehicles.filter { it.active || it.id == request.vehicleId }.map { it.id to it.displayName },
                    request.vehicleId
                ) { request = request.copy(vehicleId = it) }
            }
            // The button only opens the dialog. It is absent when canAddResources is false and
            // disabled while busy.
            if (canAddResources) TextButton(onClick = { resourceKind = "vehicle" }, enabled = !busy) { Text("Añadir vehículo") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Id 0 is offered as "Sin remolque", so a request with trailerId 0 shows that
                // label rather than "Elegir…", and picking it sets trailerId back to 0.
                PickField(
                    "Remolque",
                    listOf(0L to "Sin remolque") + trailers.filter { it.active || it.id == request.trailerId }.map { it.id to it.displayName },
                    request.trailerId
                ) { request = request.copy(trailerId = it) }
            }
            if (canAddResources) TextButton(onClick = { resourceKind = "trailer" }, enabled = !busy) { Text("Añadir remolque") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // transportScope is matched against the exact strings "national" and "international".
            // Any other value leaves both chips unselected until one is tapped.
            Text("Ámbito")
            FilterChip(request.transportScope == "national", { request = request.copy(transportScope = "national") }, label = { Text("Nacional") })
            FilterChip(request.transportScope == "international", { request = request.copy(transportScope = "international") }, label = { Text("Internacional") })
        }
        // The date is free text with no suggestions and no format check here; it goes to onSubmit
        // as typed.
        SuggestField("Fecha del servicio (AAAA-MM-DD)", request.serviceDate, emptyList()) { request = request.copy(serviceDate = it) }
        SuggestField("Cargador contractual", request.contractualShipperName, s.contractualShipperName) { request = request.copy(contractualShipperName = it) }
        SuggestField("NIF del cargador", request.contractualShipperTaxId, s.contractualShipperTaxId) { request = request.copy(contractualShipperTaxId = it) }
        SuggestField("Dirección del cargador", request.contractualShipperAddress, s.contractualShipperAddress) { request = request.copy(contractualShipperAddress = it) }
        SuggestField("Origen", request.origin, s.origin) { request = request.copy(origin = it) }
        SuggestField("Destino", request.destination, s.destination) { request = request.copy(destination = it) }
        SuggestField("Naturaleza de la mercancía", request.goodsNature, s.goodsNature) { request = request.copy(goodsNature = it) }
        SuggestField("Cantidad / peso", request.goodsQuantity, s.goodsQuantity) { request = request.copy(goodsQuantity = it) }
        SuggestField("Autorización especial de circulación", request.specialCirculationAuth, s.specialCirculationAuth) { request = request.copy(specialCirculationAuth = it) }
        SuggestField("Observaciones", request.observations, emptyList()) { request = request.copy(observations = it) }
        // Only a revision shows this field. For a new or repeated sheet, modificationReason stays
        // at the request's default, as newTruckDocumentRequest left it.
        if (revision != null) {
            SuggestField("Motivo de la rectificación", request.modificationReason, emptyList()) { request = request.copy(modificationReason = it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No check runs here: blank text fields are submitted as they stand. Both buttons are
            // disabled while busy.
            Button(onClick = { onSubmit(request) }, enabled = !busy) {
                Text(if (revision != null) "Publicar nueva versión" else "Generar DeCA")
            }
            OutlinedButton(onClick = onCancel, enabled = !busy) { Text("Cancelar") }
        }
    }
    // The dialog is drawn outside the scrolling Column and only while resourceKind is set. Leaving
    // composition forgets the remembered fields below.
    resourceKind?.let { kind ->
        val vehicle = kind == "vehicle"
        // Keyed on kind, so switching between vehicle and trailer clears the inputs. Each
        // reopening also starts empty, because closing removed this block from composition.
        var plate by remember(kind) { mutableStateOf("") }
        var type by remember(kind) { mutableStateOf("") }
        var authorization by remember(kind) { mutableStateOf("") }
        // Confirm clears resourceKind before calling onAddResource, so the dialog closes whatever
        // the callback does. Dismissing or pressing Cancel closes it without calling back.
        AlertDialog(
            onDismissRequest = { resourceKind = null },
            title = { Text(if (vehicle) "Añadir vehículo" else "Añadir remolque") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(plate, { plate = it }, label = { Text("Matrícula") }, singleLine = true)
                    // Trailers ask only for the plate; type and authorization then reach
                    // onAddResource as the empty strings they started with.
                    if (vehicle) {
                        OutlinedTextField(type, { type = it }, label = { Text("Tipo de vehículo") }, singleLine = true)
                        OutlinedTextField(authorization, { authorization = it }, label = { Text("Autorización de transporte") }, singleLine = true)
                    }
                }
            },
            confirmButton = {
                Button(onClick = { resourceKind = null; onAddResource(kind, plate, type, authorization) }) { Text("Añadir") }
            },
            dismissButton = { TextButton(onClick = { resourceKind = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Shows the label of the first option whose id equals selected, or "Elegir…" when no option has
 * that id. The open state is local to each PickField, and a pick closes the menu before onSelect
 * runs.
 */
@Composable
private fun PickField(label: String, options: List<Pair<Long, String>>, selected: Long, onSelect: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: " + (options.firstOrNull { it.first == selected }?.second ?: "Elegir…"), Modifier.fillMaxWidth())
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // An empty list still opens a menu, with one item that only closes it.
            if (options.isEmpty()) DropdownMenuItem(text = { Text("No hay opciones") }, onClick = { open = false })
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onSelect(id) })
            }
        }
    }
}

/** A text field with the company's earlier values, from TruckSuggestions, to pick from. */
@Composable
private fun SuggestField(label: String, value: String, suggestions: List<String>, onChange: (String) -> Unit) {
    // Menu state is kept per field. Typing goes straight to onChange, and a picked suggestion
    // replaces the whole value rather than appending to it.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        // The ▾ button is left out when suggestions is empty, so the date, observations and reason
        // fields never show it.
        OutlinedTextField(
            value,
            onChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = if (suggestions.isEmpty()) null else ({ TextButton(onClick = { open = true }) { Text("▾") } })
        )
        // Picking closes the menu and calls the same onChange as typing, so the form sees the pick
        // as an ordinary edit.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            suggestions.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onChange(option) })
            }
        }
    }
}

/*
 * Renders the scrollable body of the passenger trip sheet form, both for a new sheet and for
 * rectifying an existing one. All form values live in MutableState holders owned by the caller:
 * each field reads its holder and writes edits straight back to it, so this function keeps no
 * state of its own beyond two remembered callbacks. Lists such as saved vehicles, active drivers,
 * saved contractors and search matches come in precomputed. Choosing a vehicle, driver or
 * contractor writes into several holders at once, which then prefill the text fields below. The
 * Canarias block at the end reads the same service date that the driver section edits.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.VehicleAccess

// Page content of the new-trip form: header, guidance card, the vehicle, driver,
// contractor/route and service sections, and the Canarias block with its remembered callbacks.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ViajerosNewFormContent(
    revision: DecaDocument?,
    savedVehicles: List<VehicleAccess>,
    canariasLocked: Boolean,
    busy: Boolean,
    draft: DecaDocument?,
    canariasError: String?,
    onCloseForm: () -> Unit,
    selectedVehicleDelegate: MutableState<VehicleAccess?>,
    matriculaDelegate: MutableState<String>,
    company: CompanyAccess?,
    activeDrivers: List<DriverAccess>,
    selectedDriver: DriverAccess?,
    selectedSecondary: DriverAccess?,
    preserveExistingTeam: Boolean,
    teamDrivingDelegate: MutableState<Boolean>,
    secondaryDriverIdDelegate: MutableLongState,
    driverIdDelegate: MutableState<Long?>,
    fechaDelegate: MutableState<String>,
    savedContractors: List<DecaDocument>,
    clientMatches: List<DecaDocument>,
    clientSearchDelegate: MutableState<String>,
    clientSearchActiveDelegate: MutableState<Boolean>,
    selectedContractorDelegate: MutableState<DecaDocument?>,
    contratanteDelegate: MutableState<String>,
    cifDelegate: MutableState<String>,
    canariasEnabledDelegate: MutableState<Boolean>,
    origenDelegate: MutableState<String>,
    destinoDelegate: MutableState<String>,
    tipoDelegate: MutableState<String>,
    detalleDelegate: MutableState<String>,
    paradasDelegate: MutableState<String>,
    reasonDelegate: MutableState<String>,
    canariasDelegate: MutableState<CanariasDetails>
) {
    // Whether revision is null picks both the title and the subtitle: null gives the new-sheet
    // wording, otherwise the title shows the revision id, e.g. "Rectificar hoja DeCA #42". The
    // trailing slot holds a close button that is disabled while busy, so the form can't be closed
    // during an operation.
    PageHeader(if (revision == null) "Nueva hoja DeCA \u00b7 Viajeros" else "Rectificar hoja DeCA #${revision.id}", if (revision == null) "Formulario guiado para generar una hoja de ruta completa y lista para el servicio" else "Crea una nueva versión manteniendo la trazabilidad del documento original", {
        TextButton(onClick = onCloseForm, enabled = !busy) {
            Text("Cerrar")
        }
    })
    Spacer(Modifier.height(16.dp))
    // The guidance text is fixed and does not change between new and rectification mode.
    GuidanceCard(title = "Guía de cumplimentación", body = "1. Asigna conductor, vehículo y fecha.  2. Completa contratante y trayecto.  3. Describe el servicio y revisa los campos obligatorios.  4. Genera el DeCA y tendrás PDF + QR disponibles en Hojas de ruta.", modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(14.dp))
    // The whole vehicle step, including its trailing spacer, is left out when no vehicles are
    // saved, so the form then starts at step 2.
    if (savedVehicles.isNotEmpty()) {
        SectionCard(Modifier.fillMaxWidth()) {
            StepTitle("1. Vehículo", "Selecciona del parque asignado a la empresa")
            Spacer(Modifier.height(8.dp))
            // A chip sets both the selected vehicle and the plate text. Editing the plate
            // afterwards does not clear the selected vehicle, so the two can differ.
            savedVehicles.forEach { v ->
                AssistChip(onClick = { selectedVehicleDelegate.value = v; matriculaDelegate.value = v.matricula }, label = { Text("🚐 ${v.matricula} · ${v.companyName}") })
            }
        }
        Spacer(Modifier.height(14.dp))
    }
    SectionCard(Modifier.fillMaxWidth()) {
        StepTitle("2. Responsable del servicio", "Asigna conductor, vehículo y fecha")
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A driver chip only stores the driver id. When preserveExistingTeam is true, every
            // chip is disabled, so the current team can't be changed from here.
            activeDrivers.forEach { driver ->
                AssistChip(
                    onClick = {
                        driverIdDelegate.value = driver.id
                    },
                    enabled = !busy && !preserveExistingTeam,
                    label = { Text(driver.name) }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Input is uppercased on every change, so typing "5678 lmn" is stored as "5678 LMN".
        LabeledTextField(
            value = matriculaDelegate.value,
            onValueChange = { matriculaDelegate.value = it.uppercase() },
            label = "Matrícula del servicio",
            placeholder = "5678 LMN"
        )
        // Team driving needs a second driver from the same list.
        if (activeDrivers.size >= 2) {
            Spacer(Modifier.height(10.dp))
            // The flag is read once into a local, so the switch and the section below it use the
            // same value during this composition.
            val teamDriving = teamDrivingDelegate.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Servicio en equipo (ratio 1:1)", Modifier.weight(1f))
                // The switch is disabled under the same conditions as the driver chips, busy or
                // preserveExistingTeam.
                Switch(checked = teamDriving, onCheckedChange = { teamDrivingDelegate.value = it }, enabled = !busy && !preserveExistingTeam)
            }
            if (teamDriving) {
                Spacer(Modifier.height(6.dp))
                Text("Segundo dorsal", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Drivers whose id equals the primary driver id are filtered out, so the same
                    // person can't be picked twice. With active ids 1, 2 and 3 and primary 2, only
                    // 1 and 3 are offered. With no primary chosen yet (null), all drivers appear.
                    activeDrivers.filter { it.id != driverIdDelegate.value }.forEach { driver ->
                        AssistChip(
                            onClick = { secondaryDriverIdDelegate.longValue = driver.id },
                            enabled = !busy && !preserveExistingTeam,
                            label = { Text(driver.name) }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The date is free text and is not validated here. The same value is passed to
        // CanariasForm as reservationDate.
        LabeledTextField(
            value = fechaDelegate.value,
            onValueChange = { fechaDelegate.value = it },
            label = "Fecha del servicio",
            placeholder = "YYYY-MM-DD",
            keyboardType = KeyboardType.Text
        )
    }
    Spacer(Modifier.height(14.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        StepTitle("3. Contratante", "La previsualización y el QR se generan automáticamente")
        Spacer(Modifier.height(8.dp))
        // A chip copies contractorName into the contractor field and contractorPhone into the
        // identification field. It overwrites the destination only when the saved end is not
        // blank, so an empty saved value never wipes a destination already typed. The label keeps
        // the first two words of the name and the last four characters of the phone, e.g. "Hotel
        // Playa Sur SL" with "928123456" shows "Hotel Playa · 3456".
        savedContractors.forEach { client ->
            AssistChip(
                onClick = { selectedContractorDelegate.value = client; contratanteDelegate.value = client.contractorName; cifDelegate.value = client.contractorPhone; if (client.end.isNotBlank()) destinoDelegate.value = client.end },
                label = { Text("${client.contractorName.split(" ").take(2).joinToString(" ")} · ${client.contractorPhone.takeLast(4)}") }
            )
        }
        // The match list is switched on by any non-blank text and hidden again when the text is
        // cleared or only whitespace.
        LabeledTextField(
            value = clientSearchDelegate.value,
            onValueChange = { clientSearchDelegate.value = it; clientSearchActiveDelegate.value = it.isNotBlank() },
            label = "Buscar contratante guardado",
            placeholder = "Nombre del contratante",
            keyboardType = KeyboardType.Text
        )
        // Picking a row fills the same fields as a saved chip. It then hides the list and writes
        // the chosen name into the search box. Because that write bypasses onValueChange, the list
        // stays hidden until the user types again.
        if (clientSearchActiveDelegate.value) {
            clientMatches.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp).clickable { selectedContractorDelegate.value = item; contratanteDelegate.value = item.contractorName; cifDelegate.value = item.contractorPhone; if (item.end.isNotBlank()) destinoDelegate.value = item.end; clientSearchActiveDelegate.value = false; clientSearchDelegate.value = item.contractorName }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted, single-line, ellipsized name takes the free width, so "Elegir"
                    // stays visible at the right even for long names.
                    Text(item.contractorName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Elegir", fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        LabeledTextField(
            value = contratanteDelegate.value,
            onValueChange = { contratanteDelegate.value = it },
            label = "Contratante / empresa",
            placeholder = "Nombre completo"
        )
        Spacer(Modifier.height(10.dp))
        // Like the plate, the identification is uppercased as it is typed.
        LabeledTextField(
            value = cifDelegate.value,
            onValueChange = { cifDelegate.value = it.uppercase() },
            label = "Identificación (CIF/NIF)",
            placeholder = "B12345678",
            keyboardType = KeyboardType.Text
        )
        Spacer(Modifier.height(14.dp))
        // The route step sits in the same card as the contractor, so choosing a contractor can
        // fill the destination just below.
        StepTitle("4. Trayecto", "Origen, destino y paradas intermedias")
        Spacer(Modifier.height(8.dp))
        LabeledTextField(
            value = origenDelegate.value,
            onValueChange = { origenDelegate.value = it },
            label = "Origen",
            placeholder = "Dirección de recogida"
        )
        Spacer(Modifier.height(8.dp))
        // This field can be overwritten later by choosing a contractor whose saved end is not
        // blank.
        LabeledTextField(
            value = destinoDelegate.value,
            onValueChange = { destinoDelegate.value = it },
            label = "Destino",
            placeholder = "Dirección de llegada"
        )
    }
    Spacer(Modifier.height(14.dp))
    SectionCard(Modifier.fillMaxWidth()) {
        StepTitle("5. Servicio", "Describe la operación realizada")
        Spacer(Modifier.height(8.dp))
        LabeledTextField(
            value = tipoDelegate.value,
            onValueChange = { tipoDelegate.value = it },
            label = "Tipo de servicio",
            placeholder = "Traslado lanzadera aeropuerto"
        )
        Spacer(Modifier.height(8.dp))
        LabeledTextField(
            value = detalleDelegate.value,
            onValueChange = { detalleDelegate.value = it },
            label = "Detalles o incidencias",
            placeholder = "Vuelo VY-1408 puntual"
        )
        Spacer(Modifier.height(8.dp))
        LabeledTextField(
            value = paradasDelegate.value,
            onValueChange = { paradasDelegate.value = it },
            label = "Paradas intermedias (si procede)",
            placeholder = "Parada hotel 17:30"
        )
        // The reason field appears only in rectification mode. For a new sheet, its holder is
        // neither shown nor edited here.
        if (revision != null) {
            Spacer(Modifier.height(8.dp))
            LabeledTextField(
                value = reasonDelegate.value,
                onValueChange = { reasonDelegate.value = it },
                label = "Motivo de la rectificación",
                placeholder = "Corrección de datos"
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // Both callbacks are remembered so CanariasForm receives stable instances.
    val onEnabledChange: (Boolean) -> Unit = remember(canariasLocked, revision, draft) {
        { checked: Boolean ->
            if (!canariasLocked) {
                // The toggle is ignored while canariasLocked is true, even if CanariasForm calls
                // back. The lambda is remembered with canariasLocked, revision and draft as keys,
                // so it is rebuilt when any of them changes and never checks a stale lock value.
                canariasEnabledDelegate.value = checked
            }
        }
    }
    // This callback has no keys, so it is created once and always writes into the holder captured
    // on first composition.
    val onDetailsChange: (CanariasDetails) -> Unit = remember {
        { it: CanariasDetails -> canariasDelegate.value = it }
    }
    // CanariasForm gets the current enabled flag, details, error and the service date from step 2,
    // so its reservation date follows edits to the date field.
    CanariasForm(
        enabled = canariasEnabledDelegate.value,
        locked = canariasLocked,
        busy = busy,
        details = canariasDelegate.value,
        onEnabledChange = onEnabledChange,
        onDetailsChange = onDetailsChange,
        error = canariasError,
        reservationDate = fechaDelegate.value
    )
}

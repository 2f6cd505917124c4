/*
 * Compose screens for writing a passenger ("VIAJEROS") DECA document and for managing the
 * company's drivers. ViajerosNewForm keeps every field as local remembered state. It fills that
 * state from planning data, the linked service or a draft, and clears it when the linked service
 * changes. On submit it validates the fields and hands a DecaDocument built over the draft to
 * onSubmit. ViajerosDrivers shows a searchable driver list and opens DriverDialog for adding or
 * editing, and the dialog returns only trimmed strings that are passed on through callbacks.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.SavedContractor

/**
 * Form state lives only in this composable: callers see results only through onRememberPlate and
 * onSubmit, which run only after validation passes, while onCancelRevision and onCloseForm go
 * straight to the actions row.
 */
@Composable
private fun ViajerosNewForm(
    company: CompanyAccess,
    drivers: List<DriverAccess>,
    savedVehicles: List<VehicleAccess>,
    savedContractors: List<SavedContractor>,
    draft: DecaDocument?,
    revision: DecaDocument?,
    busy: Boolean,
    onCancelRevision: () -> Unit,
    onCloseForm: () -> Unit,
    planningData: PassengerOpsData? = null,
    linkedService: PassengerService? = null,
    forceCanarias: Boolean = false,
    initialReason: String = "",
    onRememberPlate: (String, String) -> Unit,
    onSubmit: (DecaDocument) -> Unit,
) {
    var localErrors by remember { mutableStateOf(emptyList<String>()) }
    // Only an explicit true enables the secondary driver; a null hasSecondaryDriver counts as off.
    var secondaryEnabled by remember { mutableStateOf(planningData?.hasSecondaryDriver == true) }
    // 0L means no secondary driver, and submit counts team driving only for an id above zero.
    var secondaryDriverId by remember { mutableLongStateOf(planningData?.secondaryDriverId ?: 0L) }
    var matricula by remember {
        // The planning plate wins unless it is null or blank after trimming; for example, a plate
        // of "  " falls back to the linked service's trimmed vehicleId.
        mutableStateOf(planningData?.linkedVehiclePlate?.trim().orEmpty().ifBlank {
            linkedService?.vehicleId?.trim().orEmpty()
        })
    }
    // The first value ignores draft?.fecha; the fill effect below may replace it with the draft
    // date.
    var fecha by remember {
        mutableStateOf(linkedService?.serviceDate ?: DraftStore.TODAY)
    }
    var contratante by remember {
        mutableStateOf(planningData?.clientName.orEmpty())
    }
    var cif by remember {
        mutableStateOf(planningData?.clientDocumentId.orEmpty())
    }
    var origen by remember {
        mutableStateOf(planningData?.origin.orEmpty().ifBlank { linkedService?.origin.orEmpty() })
    }
    var destino by remember {
        mutableStateOf(planningData?.destination.orEmpty().ifBlank { linkedService?.destination.orEmpty() })
    }
    var tipo by remember {
        mutableStateOf(planningData?.serviceType.orEmpty())
    }
    var detalle by remember {
        mutableStateOf(planningData?.serviceNotes.orEmpty().ifBlank { linkedService?.notes.orEmpty() })
    }
    var paradas by remember {
        mutableStateOf(planningData?.intermediateStops.orEmpty())
    }
    var reason by remember {
        // A blank planning trip reason is treated like a missing one, so initialReason is used.
        mutableStateOf(planningData?.tripReason?.takeIf { it.isNotBlank() } ?: initialReason)
    }
    var canariasEnabled by remember {
        // The Canarias section starts on when the caller forces it or the draft already carries
        // Canarias details.
        mutableStateOf(forceCanarias || draft?.canarias != null)
    }
    var canarias by remember {
        mutableStateOf<CanariasDetails?>(draft?.canarias)
    }
    var lastPlanningInit by remember {
        // Starting equal to the current service id (or -1 when there is none) makes the reset
        // effect do nothing on first composition, so it fires only when the linked service id
        // later changes.
        mutableStateOf(linkedService?.id ?: -1L)
    }
    var selectedContractor by remember { mutableStateOf<SavedContractor?>(null) }
    var clientSearch by remember {
        mutableStateOf(planningData?.clientName.orEmpty())
    }
    var clientSearchActive by remember { mutableStateOf(false) }

    // When the form is opened for a different service, clear every field first.
    val currentPlanServiceId = linkedService?.id ?: -1L
    // Keyed on the service id, this effect reruns on each change, and the comparison keeps it from
    // clearing the fields that were just initialised.
    LaunchedEffect(currentPlanServiceId) {
        if (currentPlanServiceId != lastPlanningInit) {
            lastPlanningInit = currentPlanServiceId
            matricula = ""
            // The date and intermediate stops fall back to the draft values instead of being
            // blanked.
            fecha = draft?.fecha ?: DraftStore.TODAY
            contratante = ""
            cif = ""
            origen = ""
            destino = ""
            tipo = ""
            detalle = ""
            paradas = draft?.intermediateStops.orEmpty()
            reason = initialReason
            canariasEnabled = false
            canarias = null
            selectedContractor = null
            clientSearch = ""
            clientSearchActive = false
            secondaryEnabled = false
            secondaryDriverId = 0L
        }
    }

    // Fill the fields from the planning data, or from the draft when there is none.
    LaunchedEffect(lastPlanningInit, planningData, linkedService, draft?.documentId) {
        val p = planningData
        val l = linkedService
        val d = draft
        if (p != null) {
            matricula = p.linkedVehiclePlate.orEmpty().ifBlank { l?.vehicleId.orEmpty() }
            // The date comes from the draft, then from a non-blank service date, then from today;
            // for example, with no draft and a service date of "", TODAY is used.
            fecha = d?.fecha ?: l?.serviceDate?.ifBlank { DraftStore.TODAY } ?: DraftStore.TODAY
            contratante = p.clientName.orEmpty()
            cif = p.clientDocumentId.orEmpty()
            origen = p.origin.orEmpty().ifBlank { l?.origin.orEmpty() }
            destino = p.destination.orEmpty().ifBlank { l?.destination.orEmpty() }
            tipo = p.serviceType.orEmpty()
            detalle = p.serviceNotes.orEmpty().ifBlank { l?.notes.orEmpty() }
            // Stops always come from the draft, even when planning data drives the other fields.
            paradas = d?.intermediateStops.orEmpty()
            reason = p.tripReason?.takeIf { it.isNotBlank() } ?: initialReason
            // Secondary driver from planning assignment
            secondaryEnabled = p.hasSecondaryDriver == true
            secondaryDriverId = p.secondaryDriverId ?: 0L
        } else if (d != null) {
            matricula = d.matricula
            fecha = d.fecha
            contratante = d.contratante
            cif = d.cif
            origen = d.origen
            destino = d.destino
            tipo = d.tipo
            detalle = d.detalle
            paradas = d.intermediateStops
            reason = initialReason
        }
    }

    // Writes the upper-cased, trimmed plate back into the field before validating, so the user
    // sees the normalised value even if other checks fail.
    fun submit(firmaConductor: String, firmaExpedidor: String) {
        val matr = matricula.trim().uppercase()
        matricula = matr
        val errors = buildList {
            // matches needs the whole string to fit, so " 1234abc " becomes "1234ABC" and passes,
            // while "123ABC" or "1234ABCD" fail.
            if (!matr.matches(Regex("[0-9]{4}[A-Z]{3}"))) add("Matrícula inválida (formato 1234ABC)")
            if (fecha.isBlank()) add("La fecha es obligatoria")
            if (contratante.isBlank()) add("El contratante es obligatorio")
            if (cif.isBlank()) add("El NIF/CIF es obligatorio")
            if (origen.isBlank()) add("El origen es obligatorio")
            if (destino.isBlank()) add("El destino es obligatorio")
            if (tipo.isBlank()) add("El tipo de servicio es obligatorio")
        }
        // The error list is replaced on every attempt, so errors that have been corrected
        // disappear.
        localErrors = errors
        if (errors.isNotEmpty()) return
        // The plate and trimmed origin are reported before the document is submitted.
        onRememberPlate(matr, origen.trim())
        // Copying the draft keeps any fields the form does not set; without a draft the defaults
        // of DecaDocument are used. A blank reason becomes null. Team driving needs both the
        // toggle and an id above zero. Canarias details are sent only while enabled. The date is
        // the only text field sent untrimmed.
        onSubmit(
            (draft ?: DecaDocument()).copy(
                matricula = matr,
                fecha = fecha,
                contratante = contratante.trim(),
                cif = cif.trim(),
                origen = origen.trim(),
                destino = destino.trim(),
                tipo = tipo.trim(),
                detalle = detalle.trim(),
                intermediateStops = paradas.trim(),
                CONDUCTOR = company.membershipDisplay(),
                EMPRESA = company.companyName,
                tipoTransporte = "VIAJEROS",
                conductorRole = "VIAJEROS",
                firmaConductor = firmaConductor,
                firmaExpedidor = firmaExpedidor,
                submittedTripReason = reason.ifBlank { null },
                teamDriving = secondaryEnabled && secondaryDriverId > 0L,
                secondaryDriverMembershipId = if (secondaryEnabled) secondaryDriverId else 0L,
                canarias = if (canariasEnabled) canarias else null,
            )
        )
    }

    // Each item below is one block of the scaffold's scrolling content: summary, fields, then
    // actions.
    ScreenScaffold(
        title = "Nueva DECA Viajeros",
        subtitle = "La empresa se toma del acceso actual.",
    ) {
        item {
            DocumentSummaryCard(
                company = company,
                planningData = planningData,
                linkedService = linkedService,
            )
        }
        // The sections hold no state of their own: every edit comes back through these lambdas
        // into the state above.
        item {
            ViajerosFormSections(
                matricula = matricula,
                onMatriculaChange = { matricula = it },
                fecha = fecha,
                onFechaChange = { fecha = it },
                contratante = contratante,
                onContratanteChange = { contratante = it },
                cif = cif,
                onCifChange = { cif = it },
                origen = origen,
                onOrigenChange = { origen = it },
                destino = destino,
                onDestinoChange = { destino = it },
                tipo = tipo,
                onTipoChange = { tipo = it },
                detalle = detalle,
                onDetalleChange = { detalle = it },
                paradas = paradas,
                onParadasChange = { paradas = it },
                reason = reason,
                onReasonChange = { reason = it },
                canariasEnabled = canariasEnabled,
                onCanariasEnabledChange = { canariasEnabled = it },
                canarias = canarias,
                selectedContractor = selectedContractor,
                onContractorSelected = { selectedContractor = it },
                clientSearch = clientSearch,
                onClientSearchChange = { clientSearch = it },
                clientSearchActive = clientSearchActive,
                onClientSearchActiveChange = { clientSearchActive = it },
                secondaryEnabled = secondaryEnabled,
                secondaryDriverId = secondaryDriverId,
                drivers = drivers,
                vehicles = savedVehicles,
                savedContractors = savedContractors,
                hasPlanning = planningData != null,
                linkedService = linkedService,
                busy = busy,
                onDriverChange = { secondaryId ->
                    val d = drivers.find { it.membershipId == secondaryId }
                    if (d != null) {
                        // An id that is not in drivers is ignored, so the secondary driver can
                        // only be someone from the list.
                        secondaryDriverId = d.membershipId
                        secondaryEnabled = true
                    }
                },
                onRemoveSecondary = {
                    secondaryEnabled = false
                    secondaryDriverId = 0L
                },
                onEditBuilder = { c ->
                    val existing = canarias
                    if (existing == null) {
                        // The first builder edit takes c's total and reference and seeds one stop
                        // from the current origen and destino.
                        canarias = CanariasDetails(
                            paradas = listOf(CanariasStop(origen = origen, destino = destino)),
                            totalBultos = c.totalBultos,
                            refExterna = c.refExterna,
                        )
                    } else {
                        // The merge keeps existing values for empty input: a total of 0 or a blank
                        // reference does not overwrite; for example, existing total 5 with an
                        // incoming 0 stays 5.
                        canarias = existing.copy(
                            totalBultos = if (c.totalBultos != 0) c.totalBultos else existing.totalBultos,
                            refExterna = c.refExterna.ifBlank { existing.refExterna },
                        )
                    }
                },
                onClearCanarias = {
                    canariasEnabled = false
                    canarias = null
                },
            )
        }


        item {
            // submit is passed as a reference, so the row must supply both signature strings;
            // review mode is on whenever a revision is present.
            FormActionsRow(
                busy = busy,
                reviewMode = revision != null,
                errors = localErrors,
                onCancelReview = onCancelRevision,
                onCancelEdit = onCloseForm,
                onSubmit = ::submit,
            )
        }
    }
}

/**
 * Holds only UI state (the search text and which dialog is open) and reports every add, update,
 * toggle and invite to the caller, which owns the driver list.
 */
@Composable
private fun ViajerosDrivers(
    drivers: List<DriverAccess>,
    busy: Boolean,
    onAdd: (String, String, String) -> Unit,
    onUpdate: (DriverAccess, String, String, String) -> Unit,
    onToggle: (DriverAccess) -> Unit,
    onInvite: (DriverAccess) -> Unit,
) {
    var editing by remember { mutableStateOf<DriverAccess?>(null) }
    var adding by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }

    // Recomputed only when drivers or search change. The match is a case-insensitive substring
    // over name, email and formatted DNI, with null fields treated as empty; for example, "ana"
    // matches a driver named "Ana".
    val filtered = remember(drivers, search) {
        val q = search.trim().lowercase()
        if (q.isBlank()) drivers
        else drivers.filter { d ->
            listOf(d.displayName, d.email, d.formatDriverDni())
                .any { it.orEmpty().lowercase().contains(q) }
        }
    }

    Section(
        title = "Chóferes",
        subtitle = "",
        trailing = {
            Button(
                onClick = { adding = true },
                modifier = Modifier.height(32.dp),
                enabled = !busy,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) {
                Text("Añadir")
            }
        },
    ) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar") },
            singleLine = true,
        )
        ScrollableLazyColumn(
            modifier = Modifier.heightIn(max = 286.dp).fillMaxWidth(),
        ) {
            // An empty result shows a single placeholder row; items over an empty list then adds
            // nothing.
            if (filtered.isEmpty()) {
                item { Text("Sin chóferes") }
            }
            // Keying by membershipId keeps each row's actions-expanded state with its driver as
            // the filter changes; Compose requires these keys to be unique.
            items(filtered, key = { it.membershipId }) { d ->
                var actions by remember { mutableStateOf(false) }
                DriverRow(
                    driver = d,
                    busy = busy,
                    actionsExpanded = actions,
                    onActionsExpandedChange = { actions = it },
                    onEdit = { editing = d },
                    onToggle = { onToggle(d) },
                    onInvite = { onInvite(d) },
                )
            }
        }
    }

    // The dialog flag is cleared before onAdd runs; the edit dialog below does the same with
    // editing before onUpdate.
    if (adding) {
        DriverDialog(
            initial = null,
            onDismiss = { adding = false },
            onSave = { n, dni, email ->
                adding = false
                onAdd(n, dni, email)
            },
        )
    }
    editing?.let { d ->
        DriverDialog(
            initial = d,
            onDismiss = { editing = null },
            onSave = { n, dni, email ->
                editing = null
                onUpdate(d, n, dni, email)
            },
        )
    }
}

/**
 * Does no validation: it hands back whatever the fields hold, trimmed, and leaves checking to the
 * caller's onSave.
 */
@Composable
private fun DriverDialog(
    initial: DriverAccess?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    // Fields are seeded from initial once per dialog appearance; null initial gives empty fields
    // for a new driver.
    var name by remember { mutableStateOf(initial?.displayName.orEmpty()) }
    var dni by remember { mutableStateOf(initial?.formatDriverDni().orEmpty()) }
    var email by remember { mutableStateOf(initial?.email.orEmpty()) }

    // Dismissing from outside and pressing Cancel both call onDismiss, and neither saves.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Nuevo chófer" else "Editar chófer") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nombre") })
                // DNI is always stored in upper case
                OutlinedTextField(value = dni, onValueChange = { dni = it.uppercase() }, label = { Text("DNI") })
                OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), dni.trim(), email.trim()) }) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        },
    )
}

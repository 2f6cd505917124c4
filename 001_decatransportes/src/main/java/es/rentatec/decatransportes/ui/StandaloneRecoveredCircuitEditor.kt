/*
 * Shows a form for correcting a rejected circuit recovered from an earlier attempt, and hands the
 * result to the caller either as a new circuit or as a revision of a prior document. The editor
 * keeps the circuit fields and a list of editable journey rows in Compose state, and rebuilds a
 * StandaloneRevisionForm from that state on every recomposition. Validation runs the shared form
 * check first, then a freshness check against the latest snapshot and, for drivers, a
 * driver-specific check; the result enables the review button and sets the status text. Confirming
 * goes through a dialog that calls onSubmit and keeps the form locked until busy has turned on and
 * then off. The body composable and the small top-level callbacks write each edit back into that
 * state, and a separate screen offers going back or rechecking an attempt that is already linked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.validateStandaloneDriverRevision
import es.rentatec.decatransportes.util.validateStandaloneRevision
import java.time.LocalDate

/** Edits a recovered rejected circuit and submits it as a new circuit or as a revision. */
@Composable
internal fun StandaloneRecoveredCircuitEditor(
    draft: StandaloneRestoredRejectedCircuit,
    fresh: StandaloneRevisionSnapshot?,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    actorRole: StandaloneRevisionActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRestoredRejectedCircuit, StandaloneRevisionForm, String) -> Unit
) {
    // Every remember below is keyed on this list, so a different account, company, membership,
    // request, role or actor resets all edits from the draft. The draft object itself is not a
    // key, so a new draft with the same identifiers keeps the current edits.
    val scope = listOf(
        draft.source.attempt.accountId, draft.source.attempt.companyId, draft.source.attempt.membershipId,
        draft.source.attempt.requestId, actorRole, actorMembershipId
    )
    val driverMode = actorRole == StandaloneRevisionActorRole.DRIVER
    // The draft's scope wins when it is not blank. Otherwise a driver inherits the scope of the
    // fresh snapshot, or an empty string if there is none, and a company user starts empty and
    // must pick one. Drivers cannot change the picker, so this is their only source of a scope.
    val operationScope = remember(scope) { mutableStateOf(draft.form.operationScope.ifBlank { if (driverMode) fresh?.form?.operationScope.orEmpty() else "" }) }
    val name = remember(scope) { mutableStateOf(draft.form.circuitName) }
    val start = remember(scope) { mutableStateOf(draft.form.periodStart) }
    val end = remember(scope) { mutableStateOf(draft.form.periodEnd) }
    val reason = remember(scope) { mutableStateOf(draft.reason) }
    // Each recovered journey is wrapped in its own row so that it carries a key; the rows are
    // removed, replaced and appended in place.
    val rows = remember(scope) { mutableStateListOf<EditableRecoveredRow>().apply { addAll(draft.form.journeys.map { EditableRecoveredRow(value = it) }) } }
    val confirm = remember(scope) { mutableStateOf(false) }
    val discard = remember(scope) { mutableStateOf(false) }
    val submitted = remember(scope) { mutableStateOf(false) }
    // Records that busy has turned on since the tap, so that the busy state before the tap does
    // not count as the submission finishing.
    val busySeen = remember(scope) { mutableStateOf(false) }
    // submitted locks the editor from the tap until busy turns on. It is cleared once busy has
    // turned on and then off, so the form unlocks after the submission finishes.
    LaunchedEffect(busy, submitted.value) {
        // For example, a tap sets submitted while busy is still false, so nothing changes here;
        // when busy then turns true, busySeen is set.
        if (busy && submitted.value) busySeen.value = true
        // When busy turns back to false, both flags are cleared together, so the next submission
        // starts the same cycle again.
        if (!busy && submitted.value && busySeen.value) { submitted.value = false; busySeen.value = false }
    }
    // Holds a failure message from the last submit attempt; every edit callback empties it so the
    // computed messages show again.
    val error = remember(scope) { mutableStateOf("") }
    // This one flag disables every input, both bottom buttons and the confirm button.
    val locked = busy || submitted.value
    // The first element of each pair is stored in the journey's serviceType, and the second
    // element is the label the picker shows.
    val types = listOf("discrecional" to "Discrecional", "turistico" to "Turístico", "refuerzo_regular" to "Refuerzo regular", "colaboracion_regular_especial" to "Colaboración regular especial")
    // Built fresh on each recomposition from the current state, so what the confirm button submits
    // always matches what is on screen.
    val form = StandaloneRevisionForm(name.value, start.value, end.value, rows.map { it.value }, operationScope.value)
    // Non-revise actions always pass. A revise passes only when fresh matches the draft's company,
    // prior document and prior hash, and the attempt expects the version right after it; for
    // example, fresh documentVersion 3 needs expectedVersion 4.
    val freshSnapshotCurrent = draft.action != "revise" || (fresh != null &&
        fresh.companyId == draft.source.attempt.companyId && fresh.documentId == draft.priorDocumentId &&
        fresh.snapshotHash == draft.priorSnapshotHash && fresh.documentVersion + 1 == draft.source.attempt.expectedVersion)
    // The when block runs only when the shared form check returns null, so form errors are
    // reported before a stale snapshot, and a stale snapshot before any driver rule.
    val validation = validateStandaloneRevision(form) ?: when {
        !freshSnapshotCurrent -> "La hoja cambió. Actualiza el circuito antes de continuar."
        driverMode && draft.action == "create" -> "Solo la empresa puede crear un circuito."
        // When the action is revise, this branch is reached only after the freshness check has
        // confirmed that fresh is not null.
        driverMode -> validateStandaloneDriverRevision(fresh!!.form, form, actorMembershipId)
        else -> null
    }
    Column(Modifier.fillMaxSize()) {
        // The form takes the remaining height and scrolls; the action buttons stay below it.
        ScrollablePage(Modifier.weight(1f).fillMaxWidth()) {
            RecoveredCircuitEditorBody(draft, operationScope, locked, driverMode, name, error, rows, reason, start, end, actorMembershipId, types, savedVehicles, drivers)
        }
        // The status line shows, in order of priority: the submit error, the validation message, a
        // missing reason for a revise, and otherwise a general prompt to review the data.
        Text(error.value.ifBlank { validation ?: if (draft.action == "revise" && reason.value.isBlank()) "Indica el motivo de la rectificación." else "Revisa los datos antes de continuar." })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { discard.value = true }, enabled = !locked) { Text("Descartar") }
            // Review needs an unlocked form, no validation message, and, for a revise, a non-blank
            // reason. This repeats the checks the status line uses.
            Button(onClick = { confirm.value = true }, enabled = !locked && validation == null && (draft.action != "revise" || reason.value.isNotBlank())) { Text("Revisar cambios") }
        }
    }
    // Confirming the discard closes the dialog first and then calls onCancel; the editor state is
    // left as it was.
    if (discard.value) AlertDialog(onDismissRequest = { discard.value = false }, title = { Text("Descartar borrador") }, text = { Text("Se conservará sin enviarlo y podrás continuar más tarde.") }, confirmButton = { Button(onClick = { discard.value = false; onCancel() }) { Text("Descartar") } }, dismissButton = { OutlinedButton(onClick = { discard.value = false }) { Text("Seguir editando") } })
    // The dialog text is "create" for a create action. Otherwise it says rectify when any row's
    // date appears among the draft's original journey dates, and new services when none does. The
    // confirm button sets submitted before calling onSubmit, which blocks a second tap. The dialog
    // closes only after onSubmit returns. If onSubmit throws, the form unlocks again and the error
    // text is set.
    if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, title = { Text("Confirmar cambios") }, text = { Text(when { draft.action == "create" -> "Enviar propuesta"; rows.any { it.sourceDate in draft.affectedDates.toSet() } -> "Rectificar servicios"; else -> "Confirmar nuevos servicios" }) }, confirmButton = { Button(onClick = { if (submitted.value) return@Button; submitted.value = true; try { onSubmit(draft, form, reason.value); confirm.value = false } catch (_: Throwable) { submitted.value = false; error.value = "No se pudo validar el cambio. Revisa los datos." } }, enabled = !locked) { Text(if (draft.action == "create") "Enviar a la empresa" else "Aplicar cambios") } }, dismissButton = { OutlinedButton(onClick = { confirm.value = false }) { Text("Volver a revisar") } })
}

/**
 * Lays out the circuit fields, one block per journey row, the add-day button and the revise
 * reason. Every change goes through the top-level callbacks into the state objects passed in.
 */
@Composable
private fun ColumnScope.RecoveredCircuitEditorBody(
    draft: StandaloneRestoredRejectedCircuit,
    operationScope: MutableState<String>,
    locked: Boolean,
    driverMode: Boolean,
    name: MutableState<String>,
    error: MutableState<String>,
    rows: SnapshotStateList<EditableRecoveredRow>,
    reason: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    actorMembershipId: Long,
    types: List<Pair<String, String>>,
    savedVehicles: List<SavedVehicle>,
    drivers: List<DriverAccess>,
) {
    PageHeader(
        title = "Recuperar circuito DeCa",
        subtitle = "Los datos de cada recorrido se han conservado para corregirlos.",
    )
    // Shows the message stored with the rejected attempt, so the user can see what to correct.
    Text("Motivo del rechazo: ${draft.source.message}")
    if (draft.action == "revise") {
        Text("Rectificación del documento #${draft.priorDocumentId}")
    }
    Spacer(Modifier.height(12.dp))
    val scopes = listOf(
        "mainland_balearics" to "Península y Baleares",
        "canary_islands" to "Canarias",
        "international_other" to "Internacional",
    )
    // The selected option is found by comparing keys, so a blank or unknown stored scope shows no
    // selection. Drivers see the scope but cannot change it.
    SimplePicker(
        "Ámbito del circuito *",
        scopes,
        scopes.firstOrNull { it.first == scopeOf(operationScope) },
        ::scopeChoice,
        { scopeChanged(operationScope, it) },
        Modifier.fillMaxWidth(),
        enabled = !locked && !driverMode,
    )
    // This only shows a notice; nothing on this screen stops submitting with these scopes.
    if (scopeOf(operationScope) == "canary_islands" ||
        scopeOf(operationScope) == "international_other"
    ) {
        Text("Este ámbito necesita documentación específica y aún no está disponible para circuitos.")
    }
    // The name and both period dates are read-only in driver mode, as is the scope picker.
    OutlinedTextField(
        nameOf(name),
        { nameChanged(name, error, it) },
        Modifier.fillMaxWidth(),
        enabled = !locked && !driverMode,
        label = { Text("Nombre del circuito *") },
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        QuoteDateField(
            "Fecha de inicio *",
            startOf(start),
            { startChanged(start, error, it) },
            !locked && !driverMode,
            Modifier.weight(1f),
        )
        QuoteDateField(
            "Fecha de fin *",
            endOf(end),
            { endChanged(end, error, it) },
            !locked && !driverMode,
            Modifier.weight(1f),
        )
    }
    // Each key(row.key) block keeps the composition state of a journey tied to its row rather than
    // to its position, so removing one row does not move another row's state onto it. The index
    // captured here is the row's position at the time of composition.
    rows.forEachIndexed { index, row ->
        key(row.key) {
            val value = row.value
            // In driver mode only the journeys assigned to the acting driver stay editable.
            val assigned = actorMembershipId > 0L && (
                value.driverMembershipId == actorMembershipId ||
                    value.secondaryDriverMembershipId == actorMembershipId
                )
            // Outside driver mode, only the form-wide lock applies. In driver mode, rows assigned
            // to someone else are shown but cannot be edited.
            val rowLocked = locked || (driverMode && !assigned)
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))
            Text(
                "Recorrido ${index + 1}",
                style = MaterialTheme.typography.titleMedium,
            )
            // Each field callback passes the row value read at this composition; updateRow writes
            // a copy of it back at the same index.
            QuoteDateField(
                "Fecha *",
                value.date,
                { dateChanged(index, value, rows, error, it) },
                !rowLocked,
                Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value.contractorName,
                { contractorNameChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Transportista") },
            )
            OutlinedTextField(
                value.contractorTaxId,
                { contractorTaxIdChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("NIF del transportista") },
            )
            OutlinedTextField(
                value.origin,
                { originChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Origen *") },
            )
            OutlinedTextField(
                value.destination,
                { destinationChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Destino *") },
            )
            OutlinedTextField(
                value.stops,
                { stopsChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Paradas intermedias") },
            )
            // A serviceType that is not one of the four keys shows no selection until one is
            // picked.
            SimplePicker(
                "Naturaleza del servicio *",
                types,
                types.firstOrNull { it.first == value.serviceType },
                ::serviceTypeChoice,
                { serviceTypeChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked,
            )
            OutlinedTextField(
                value.detail,
                { detailChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Detalle del servicio *") },
            )
            // The saved-plate picker appears only when there are saved vehicles. Picking one
            // overwrites the free plate field below, and typing a plate that matches a saved one
            // shows it as selected.
            if (savedVehicles.isNotEmpty()) {
                SimplePicker(
                    "Matrícula guardada",
                    savedVehicles,
                    savedVehicles.firstOrNull { it.plate == value.vehiclePlate },
                    ::vehicleChoice,
                    { vehicleChanged(index, value, rows, error, it) },
                    Modifier.fillMaxWidth(),
                    !rowLocked,
                )
            }
            OutlinedTextField(
                value.vehiclePlate,
                { vehiclePlateChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Vehículo matrícula *") },
            )
            // Only company users can reassign drivers; in driver mode both driver pickers are
            // disabled, even on the actor's own rows.
            SimplePicker(
                "Conductor *",
                drivers,
                drivers.firstOrNull { it.membershipId == value.driverMembershipId },
                ::driverChoice,
                { driverChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked && !driverMode,
            )
            // This also covers a driver id of 0, or an id absent from the list, so the stored
            // value is kept as it is instead of being dropped.
            if (drivers.none { it.membershipId == value.driverMembershipId }) {
                Text("Se conserva el conductor de la hoja; el servidor comprobará su pertenencia.")
            }
            // The primary driver is left out of the options so the same person cannot be picked
            // twice. The selection is still looked up in the full list.
            SimplePicker(
                "Segundo conductor (opcional)",
                drivers.filter { it.membershipId != value.driverMembershipId },
                drivers.firstOrNull { it.membershipId == value.secondaryDriverMembershipId },
                ::secondaryDriverChoice,
                { secondaryDriverChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked && !driverMode,
            )
            // Shown only while a second driver is set, meaning its id is above 0.
            if (!driverMode && value.secondaryDriverMembershipId > 0L) {
                TextButton(
                    { clearSecondaryDriver(index, value, rows, error) },
                    enabled = !rowLocked,
                ) { Text("Quitar segundo conductor") }
            }
            // Rows can be removed only while more than one exists, so removing rows never empties
            // the list that "Añadir día" copies from.
            if (!driverMode && rows.size > 1) {
                TextButton(
                    { rows.removeAt(index) },
                    enabled = !rowLocked,
                ) { Text("Eliminar recorrido") }
            }
        }
    }
    if (!driverMode) {
        TextButton(
            {
                // The new journey copies the last one onto the following day,
                // keeping the same date when it cannot be parsed.
                val previous = rows.last().value
                // LocalDate.parse takes ISO dates, and plusDays rolls over month and year ends, so
                // the last day of a month becomes the first of the next. A blank or non-ISO date
                // is copied unchanged.
                val date = runCatching { LocalDate.parse(previous.date).plusDays(1).toString() }
                    .getOrDefault(previous.date)
                rows += EditableRecoveredRow(value = previous.copy(date = date))
            },
            enabled = !locked && rows.size < 500,
        ) { Text("Añadir día") }
    }
    Text(
        if (driverMode) {
            "Puedes rectificar solo tus recorridos asignados."
        } else {
            "Los días sin recorrido se conservan como días sin servicio."
        },
    )
    // The reason field exists only for a revise and is not limited by driver mode, so a driver can
    // also give the reason.
    if (draft.action == "revise") {
        OutlinedTextField(
            reasonOf(reason),
            { reasonChanged(reason, error, it) },
            Modifier.fillMaxWidth(),
            enabled = !locked,
            label = { Text("Motivo de la rectificación *") },
        )
    }
}

// Shown when the draft already has a linked attempt, so the same attempt is checked again instead of creating a duplicate.
@Composable
fun StandaloneRecoveredCircuitPending(
    busy: Boolean,
    onBack: () -> Unit,
    onResume: () -> Unit,
) {
    // The buttons call the given callbacks directly and are both disabled while busy.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
    ) {
        PageHeader(
            "Circuito pendiente",
            "Este borrador ya tiene un intento vinculado. Comprueba el mismo intento para evitar duplicados.",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack, enabled = !busy) { Text("Volver") }
            Button(onClick = onResume, enabled = !busy) { Text("Comprobar intento") }
        }
    }
}

// Options are (key, label) pairs; the label is what gets displayed.
private fun scopeChoice(option: Pair<String, String>): String = option.second

/**
 * Stores the key of the chosen pair. Unlike the text callbacks, it leaves the error message as it
 * is.
 */
private fun scopeChanged(operationScope: MutableState<String>, option: Pair<String, String>) {
    operationScope.value = option.first
}

/**
 * Every text callback for the circuit fields empties the error after storing the value, so an old
 * submit error disappears on the next edit.
 */
private fun nameChanged(name: MutableState<String>, error: MutableState<String>, value: String) {
    name.value = value
    error.value = ""
}

/**
 * Stores the raw text; whether it is a valid date is left to the validation.
 */
private fun startChanged(start: MutableState<String>, error: MutableState<String>, value: String) {
    start.value = value
    error.value = ""
}

/**
 * The end date is stored without being compared to the start here.
 */
private fun endChanged(end: MutableState<String>, error: MutableState<String>, value: String) {
    end.value = value
    error.value = ""
}

// Callbacks that write edited values back into a row (text, vehicle plate, driver
// selection and clearing) and the small helpers that build driver labels.

private fun vehicleChoice(vehicle: SavedVehicle): String {
    // The plate is both the displayed label and the value compared when working out which saved
    // vehicle is selected.
    return vehicle.plate
}

/**
 * Only the plate is taken from the chosen vehicle; the rest of the journey is copied unchanged.
 */
private fun vehicleChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    vehicle: SavedVehicle
) {
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = vehicle.plate))
}

/**
 * Free text is stored as typed, with no formatting.
 */
private fun vehiclePlateChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    plate: String
) {
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = plate))
}

// Driver name, flagged when the driver's app access is turned off.
private fun driverChoice(driver: DriverAccess): String {
    return driver.driverName + (if (!driver.active) " \u00b7 acceso a app desactivado" else "")
}

/**
 * Stores only the membership id; the picker matches it back against the drivers list to show a
 * name.
 */
private fun driverChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    driver: DriverAccess
) {
    updateRow(rows, errorDelegate, index, row.copy(driverMembershipId = driver.membershipId))
}

/**
 * Builds the same label as driverChoice, so one person reads the same way in both pickers.
 */
private fun secondaryDriverChoice(driver: DriverAccess): String {
    return driver.driverName + (if (!driver.active) " \u00b7 acceso a app desactivado" else "")
}

/**
 * Nothing here checks against the primary driver; the only guard is that the options leave out the
 * current primary.
 */
private fun secondaryDriverChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    driver: DriverAccess
) {
    updateRow(rows, errorDelegate, index, row.copy(secondaryDriverMembershipId = driver.membershipId))
}

// Clears the second driver of the row.
private fun clearSecondaryDriver(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>
) {
    // Cleared is stored as 0L rather than null, so anything reading secondaryDriverMembershipId has
    // to treat 0L as having no second driver.
    updateRow(rows, errorDelegate, index, row.copy(secondaryDriverMembershipId = 0L))
}

// Editing the reason also clears any shown error.
private fun reasonChanged(
    reasonDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
    text: String
) {
    // The reason is written before the error is emptied, and both writes go through the setters
    // below.
    setReasonText(reasonDelegate, text)
    setErrorText(errorDelegate, "")
}

// The state of the circuit fields, read and written by the callbacks above.
private fun scopeOf(operationScope: MutableState<String>): String = operationScope.value
/**
 * Thin readers and writers for the state objects passed in; none of them adds any logic.
 */
private fun nameOf(name: MutableState<String>): String = name.value
private fun startOf(start: MutableState<String>): String = start.value
private fun endOf(end: MutableState<String>): String = end.value
private fun reasonOf(reason: MutableState<String>): String = reason.value
private fun setReasonText(reason: MutableState<String>, text: String) { reason.value = text }
private fun setErrorText(error: MutableState<String>, text: String) { error.value = text }

// Options are (key, label) pairs; the label is what gets displayed and the key is stored.
private fun serviceTypeChoice(option: Pair<String, String>): String = option.second

// One field of a journey row; each goes through updateRow like the callbacks above.
private fun dateChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(date = value))
/**
 * Each of these copies the captured row with one field changed and hands it to updateRow.
 */
private fun contractorNameChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(contractorName = value))
private fun contractorTaxIdChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(contractorTaxId = value))
private fun originChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(origin = value))
private fun destinationChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(destination = value))
private fun stopsChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(stops = value))
/**
 * Stores the key of the pair, not the label, which is what the picker compares against when it
 * shows the selection.
 */
private fun serviceTypeChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, option: Pair<String, String>) = updateRow(rows, error, index, row.copy(serviceType = option.first))
private fun detailChanged(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, value: String) = updateRow(rows, error, index, row.copy(detail = value))

// Replaces the journey of one row, keeping its key, and clears the shown error.
private fun updateRow(rows: SnapshotStateList<EditableRecoveredRow>, error: MutableState<String>, index: Int, row: StandaloneRevisionJourney) {
    // The index must still be within the list. Copying keeps the row's key, so the key block in
    // the body stays attached to it.
    rows[index] = rows[index].copy(value = row)
    error.value = ""
}

// The day a row is on, and the days the refused circuit covered: a correction that keeps one of them rectifies.
private val EditableRecoveredRow.sourceDate: String get() = value.date
/**
 * The dates of the journeys in the draft's form, kept in order and including any duplicates. They
 * come from the draft, so edits to the rows do not change them.
 */
private val StandaloneRestoredRejectedCircuit.affectedDates: List<String> get() = form.journeys.map { it.date }

/*
 * Loads a circuit revision sheet off the main thread and lets the user edit its journeys before
 * publishing a new version. The route composable owns the load state, keyed by company, document
 * and session generation. It shows a progress view, an error view with retry, or the editor once a
 * snapshot exists. The editor keeps name, dates, reason and a list of row wrappers in state keyed
 * by that snapshot, and it rebuilds and validates a form from them on each recomposition. Field
 * callbacks copy one journey with one field changed, write it back and clear the error message,
 * while publishing goes through a confirmation dialog that locks the form and calls onSubmit.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.validateStandaloneDriverRevision
import es.rentatec.decatransportes.util.validateStandaloneRevision
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads the revision sheet in the background, then shows a progress view, an error view with retry,
// or the editor.
@Composable
fun StandaloneCircuitRevisionRoute(
    companyId: Long,
    documentId: Long,
    sessionGeneration: Long,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    actorRole: StandaloneRevisionActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    loadDetail: (Long, Long) -> JSONObject,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit,
) {
    // All four state holders are keyed on company, document and session generation. Changing any
    // of them drops the old snapshot, error and retry count, so no data from another sheet stays
    // on screen.
    var snapshot by remember(companyId, documentId, sessionGeneration) {
        mutableStateOf<StandaloneRevisionSnapshot?>(null)
    }
    var loading by remember(companyId, documentId, sessionGeneration) { mutableStateOf(true) }
    var error by remember(companyId, documentId, sessionGeneration) { mutableStateOf("") }
    // This counter only serves as an effect key: the retry button bumps it, and that restarts the
    // load below.
    var retry by remember(companyId, documentId, sessionGeneration) { mutableIntStateOf(0) }
    // The effect reads the loader through this holder. A new loadDetail lambda from the caller is
    // used on the next load without restarting a load that is already running.
    val latestLoad = rememberUpdatedState(loadDetail)

    // The effect restarts on any key change, and the previous coroutine is cancelled before the
    // new one starts.
    LaunchedEffect(companyId, documentId, sessionGeneration, retry) {
        // Snapshot and error are reset first, so the branch below shows the progress view during
        // this load instead of the previous attempt's result.
        loading = true
        error = ""
        snapshot = null
        try {
            // The fetch runs on the IO dispatcher. Its result is assigned back to the state in the
            // effect's own context.
            snapshot = withContext(Dispatchers.IO) {
                standaloneCircuitRevisionRouteDetail(companyId, documentId, latestLoad)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation, for example when a key changes mid-load, is rethrown so it never shows
            // up as a load error.
            throw cancelled
        } catch (exception: Exception) {
            // Any other failure leaves snapshot null, which selects the error branch. An exception
            // without a message gets the generic text instead.
            error = exception.message ?: "No se pudo consultar la hoja. Inténtalo de nuevo."
        } finally {
            // This runs on success, failure and cancellation alike, so the progress view does not
            // outlive the coroutine.
            loading = false
        }
    }

    // The snapshot is copied into a local so that the null check below smart-casts it for the
    // editor call.
    val current = snapshot
    // The branch order matters. Loading wins over any snapshot, and the error view is reached only
    // when loading has finished without a snapshot.
    when {
        loading -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            CircularProgressIndicator()
            Text("Comprobando la hoja vigente…")
            // Cancel stays available while the load is still running.
            OutlinedButton(onClick = onCancel) { Text("Cancelar") }
        }
        current != null -> StandaloneCircuitRevisionEditor(
            current,
            drivers,
            savedVehicles,
            actorRole,
            actorMembershipId,
            busy,
            onCancel,
            onSubmit,
        )
        else -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(error)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onCancel) { Text("Cancelar") }
                // Incrementing retry changes an effect key, so the load above runs again from the
                // start.
                Button(onClick = { retry += 1 }) { Text("Reintentar") }
            }
        }
    }
}

// Edits each journey of the sheet in force (contractor, type, description, stops, plate and both
// drivers) and hands the edited form and the reason to onSubmit. A driver edits only the journeys
// assigned to them.
@Composable
fun StandaloneCircuitRevisionEditor(
    snapshot: StandaloneRevisionSnapshot,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    actorRole: StandaloneRevisionActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit,
) {
    // Driver mode narrows editing. Circuit fields and driver pickers are disabled, and only rows
    // assigned to actorMembershipId can change.
    val driverMode = actorRole == StandaloneRevisionActorRole.DRIVER
    // Every piece of editor state is keyed on the snapshot. A reloaded snapshot therefore throws
    // away unsaved edits and starts again from its own values.
    val name = remember(snapshot) { mutableStateOf(snapshot.form.circuitName) }
    val start = remember(snapshot) { mutableStateOf(snapshot.form.periodStart) }
    val end = remember(snapshot) { mutableStateOf(snapshot.form.periodEnd) }
    val reason = remember(snapshot) { mutableStateOf("") }
    // Each journey is wrapped in an EditableRevisionRow. The row loop keys composition on the
    // wrapper's key, so per-row state stays with the right row when another row is removed.
    val rows = remember(snapshot) { mutableStateListOf<EditableRevisionRow>().apply { addAll(snapshot.form.journeys.map { EditableRevisionRow(value = it) }) } }
    val confirm = remember(snapshot) { mutableStateOf(false) }
    val discard = remember(snapshot) { mutableStateOf(false) }
    // submitRevision sets this flag after it hands the form to onSubmit. The flag locks the form
    // until busy settles.
    val submitted = remember(snapshot) { mutableStateOf(false) }
    // The effect restarts whenever busy or submitted changes, and it clears submitted when it
    // finds busy false while submitted is true. For example, busy going true and then false after
    // a submit unlocks the form again.
    LaunchedEffect(busy, submitted.value) { if (!busy && submitted.value) submitted.value = false }
    val error = remember(snapshot) { mutableStateOf("") }
    // The lock disables every field and both bottom buttons, the discard button included.
    val locked = busy || submitted.value
    // Service types are pairs of a stored key and a shown label, and they feed the service picker
    // of every row.
    val types = listOf("discrecional" to "Discrecional", "turistico" to "Turístico", "refuerzo_regular" to "Refuerzo regular", "colaboracion_regular_especial" to "Colaboración regular especial")
    // The scope is not edited here: the new version keeps the sheet's own.
    val form = StandaloneRevisionForm(name.value, start.value, end.value, rows.map { it.value }, snapshot.form.operationScope)
    // General validation runs first. Only when it passes and driver mode is on does the driver
    // check run, which compares the sheet's original form with the edited one for this membership.
    // Each check yields a message or null.
    val validation = validateStandaloneRevision(form) ?: if (driverMode) validateStandaloneDriverRevision(snapshot.form, form, actorMembershipId) else null
    Column(Modifier.fillMaxSize()) {
        ScrollablePage(Modifier.weight(1f).fillMaxWidth()) {
            StandaloneRevisionEditorContent(snapshot, locked, driverMode, name, start, end, reason, rows, savedVehicles, drivers, types, error, actorMembershipId)
        }
        // The status line follows a priority: first an error stored by a failed submit or edit,
        // then the validation message, then a prompt when the reason is blank, otherwise nothing.
        Text(error.value.ifBlank { validation ?: if (reason.value.isBlank()) "Indica el motivo de la rectificación." else "" })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { discard.value = true }, enabled = !locked) { Text("Descartar") }
            // Publishing needs an unlocked form, no validation message and a non-blank reason. It
            // only opens the confirmation dialog; nothing is sent yet.
            Button(onClick = { confirm.value = true }, enabled = !locked && validation == null && reason.value.isNotBlank()) { Text("Publicar la nueva versión") }
        }
    }
    // In this dialog the confirm slot leaves the editor through onCancel, and the dismiss slot
    // returns to the form.
    if (discard.value) AlertDialog(onDismissRequest = { discard.value = false }, title = { Text("Descartar la nueva versión") }, text = { Text("La hoja vigente se conserva sin cambios.") }, confirmButton = { cancelbutton(discard, onCancel) }, dismissButton = { discardbutton(discard) })
    // The dialog receives the form built in this composition, which is the same form that was
    // validated above.
    if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, title = { Text("Publicar la nueva versión") }, text = { revisionSummary(rows) }, confirmButton = { submitButton(confirm, submitted, onSubmit, snapshot, form, reason, error, locked) }, dismissButton = { cancelButton(confirm) })
}


// This part of the file holds the body of the scrollable editor page for a standalone
// circuit revision: the header, the document line, the name and date fields, the
// per-journey rows with their pickers, and the reason field.
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun ColumnScope.StandaloneRevisionEditorContent(
    snapshot: StandaloneRevisionSnapshot,
    locked: Boolean,
    driverMode: Boolean,
    name: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    reason: MutableState<String>,
    rows: SnapshotStateList<EditableRevisionRow>,
    vehicles: List<SavedVehicle>,
    drivers: List<DriverAccess>,
    types: List<Pair<String, String>>,
    error: MutableState<String>,
    actorMembershipId: Long
) {
    // The header states that the previous sheet is kept and that the revision produces a new
    // version.
    PageHeader("Rectificar circuito DeCa", "La hoja anterior se conserva y se genera una nueva versión con PDF y QR.")
    // This line shows which document and version the revision starts from.
    Text("Documento #${snapshot.documentId} · versión ${snapshot.documentVersion}")
    // Name and dates belong to the whole circuit, so they can be edited only outside driver mode.
    Spacer(Modifier.height(12.dp)); OutlinedTextField(nameText(name), { onNameChange(name, error, it) }, Modifier.fillMaxWidth(), enabled = !locked && !driverMode, label = { Text("Nombre del circuito *") })
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        QuoteDateField("Fecha de inicio *", startText(startDate), { onStartChange(startDate, error, it) }, !locked && !driverMode, Modifier.weight(1f)); QuoteDateField("Fecha de fin *", endText(endDate), { onEndChange(endDate, error, it) }, !locked && !driverMode, Modifier.weight(1f))
    }
    // Each row's handlers capture the index and the journey value of this composition. An edit
    // replaces the row at that index with a copy of that value carrying one changed field.
    rows.forEachIndexed { index, stableRow ->
        key(stableRow.key) {
        val row = stableRow.value
        // A row counts as the actor's own when the actor is its first or its second driver, and a
        // non-positive membership id matches no row. For example, actor 7 is assigned to a row
        // whose driver is 3 and whose second driver is 7.
        val assignedRow = actorMembershipId > 0 && (row.driverMembershipId == actorMembershipId || row.secondaryDriverMembershipId == actorMembershipId)
        // Outside driver mode only the global lock applies. In driver mode, rows of other drivers
        // also stay read-only.
        val rowLocked = locked || (driverMode && !assignedRow)
        Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(12.dp))
        Text("Recorrido ${index + 1}", style = MaterialTheme.typography.titleMedium)
        QuoteDateField("Fecha *", row.date, { onRowDateChange(index, row, rows, error, it) }, !rowLocked, Modifier.fillMaxWidth())
        OutlinedTextField(row.contractorName, { onRowContractorNameChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Empresa transportista *") })
        OutlinedTextField(row.contractorTaxId, { onRowContractorTaxIdChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("CIF transportista *") })
        OutlinedTextField(row.origin, { onRowOriginChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Origen *") })
        OutlinedTextField(row.destination, { onRowDestinationChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Destino *") })
        OutlinedTextField(row.stops, { onRowStopsChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Paradas") })
        // The selected option is found by its stored key, so a service type that is not in the
        // list shows no selection.
        SimplePicker("Naturaleza del servicio *", types, types.firstOrNull { it.first == row.serviceType }, { onServiceTypeChange(it) }, { onRowServiceTypeChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked)
        OutlinedTextField(row.detail, { onRowDetailChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Descripción") })
        // The saved-vehicle picker only fills the plate field. When there are no saved vehicles,
        // the plate can only be typed.
        if (vehicles.isNotEmpty()) SimplePicker("Matrícula guardada", vehicles, vehicles.firstOrNull { it.plate == row.vehiclePlate }, { onSavedVehicleSelected(it) }, { onRowVehicleChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked)
        OutlinedTextField(row.vehiclePlate, { onRowVehiclePlateChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Matrícula *") })
        // Driver pickers stay disabled in driver mode, even on the actor's own rows, so a driver
        // cannot reassign a journey.
        SimplePicker("Conductor *", drivers, drivers.firstOrNull { it.membershipId == row.driverMembershipId }, { onDriverSelected(it) }, { onRowDriverChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked && !driverMode)
        // This note appears when the row's driver is not in the driver list, which includes a
        // membership id of 0. The id stays unchanged in the form.
        if (drivers.none { it.membershipId == row.driverMembershipId }) Text("Se conserva el conductor de la hoja; el servidor comprobará su pertenencia.")
        // The second-driver options leave out the primary driver, so the same person cannot be
        // picked twice. The current second driver is still looked up in the full list.
        val selectableSecond = drivers.filter { it.membershipId != row.driverMembershipId }
        SimplePicker("Segundo conductor (opcional)", selectableSecond, drivers.firstOrNull { it.membershipId == row.secondaryDriverMembershipId }, { onSecondaryDriverSelected(it) }, { onRowSecondaryDriverChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked && !driverMode)
        // This button is offered only when a second driver is set, that is, when its id is above
        // 0.
        if (!driverMode && row.secondaryDriverMembershipId > 0L) TextButton({ onRemoveSecondaryDriver(index, row, rows, error) }, enabled = !rowLocked) { Text("Quitar segundo conductor") }
        // Removal is offered only while more than one row exists, so this button never empties the
        // list.
        if (!driverMode && rows.size > 1) TextButton({ rows.removeAt(index) }, enabled = !rowLocked) { Text("Eliminar recorrido") }
    }
    }
    // A new row copies the last one and moves its date one day on; for example, the last day of a
    // month becomes the first day of the next. A date that does not parse as an ISO local date is
    // copied unchanged. The button is disabled once there are 500 rows.
    if (!driverMode) TextButton({ val prior = rows.last().value; val next = runCatching { LocalDate.parse(prior.date).plusDays(1).toString() }.getOrDefault(prior.date); rows.add(EditableRevisionRow(value = prior.copy(date = next))) }, enabled = !locked && rows.size < 500) { Text("Añadir recorrido") }
    Text(if (driverMode) "Puedes rectificar solo tus recorridos asignados." else "Los días sin recorrido se conservan como días sin servicio.")
    // The reason stays editable in driver mode, and it is required before publishing.
    OutlinedTextField(reasonText(reason), { onReasonChange(reason, error, it) }, Modifier.fillMaxWidth(), enabled = !locked, label = { Text("Motivo de rectificación *") })
}


// Confirms discarding the revision: closes the dialog and leaves the editor.
@Composable
private fun cancelbutton(
    discardchanges: MutableState<Boolean>,
    oncancel: () -> Unit,
) {
    // The dialog flag is cleared before leaving, so the dialog is closed if the editor stays
    // composed.
    TextButton(
        onClick = {
            discardchanges.write(false)
            oncancel()
        },
    ) {
        Text("Cancelar")
    }
}

// Closes the discard dialog and keeps editing.
@Composable
private fun discardbutton(discardchanges: MutableState<Boolean>) {
    TextButton(
        onClick = { discardchanges.write(false) },
    ) { Text("Volver al formulario") }
}

/**
 * This closes the confirmation dialog, marks the form as submitted so it locks, and then hands the
 * baseline, the edited form and the reason to onsubmit. If onsubmit throws, the form unlocks again
 * and the exception's message, or a generic one, goes to the status line. The editor passes its
 * confirm flag as showcomparison and its submitted flag as confirmationvisible.
 */
private fun submitRevision(
    onsubmit: (previous: StandaloneRevisionSnapshot, requested: StandaloneRevisionForm, reason: String) -> Unit,
    baseline: StandaloneRevisionSnapshot,
    form: StandaloneRevisionForm,
    showcomparison: MutableState<Boolean>,
    confirmationvisible: MutableState<Boolean>,
    reason: MutableState<String>,
    message: MutableState<String>,
) {
    showcomparison.write(false)
    // This flag is set before the call, so the form is already locked while onsubmit runs.
    confirmationvisible.write(true)
    try {
        // The reason is read at click time, so the latest text typed is the one submitted.
        onsubmit(baseline, form, reason.read())
    } catch (error: Exception) {
        confirmationvisible.write(false)
        message.write(error.message ?: "No se pudo preparar la rectificación.")
    }
}

/**
 * These accessors are what the setters and text getters below go through.
 */
private fun <T> MutableState<T>.read(): T = value

private fun <T> MutableState<T>.write(next: T) {
    value = next
}

// Replaces the journey of one row and clears the current error message.
private fun SnapshotStateList<EditableRevisionRow>.update(
    index: Int,
    value: StandaloneRevisionJourney,
    message: MutableState<String>,
) {
    // The wrapper's copy changes only its value, so the row keeps its key in the keyed loop.
    // Assigning into the state list triggers recomposition.
    this[index] = this[index].copy(value = value)
    // Any successful edit clears a previous submit error, so the status line falls back to the
    // validation messages.
    message.write("")
}

/**
 * The click lambda is remembered with every value it captures as a key, so it is rebuilt whenever
 * one of them changes. The button is disabled once the form is locked.
 */
@Composable
private fun submitButton(confirm: MutableState<Boolean>, submitted: MutableState<Boolean>, onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit, snapshot: StandaloneRevisionSnapshot, form: StandaloneRevisionForm, reason: MutableState<String>, error: MutableState<String>, locked: Boolean) = TextButton(onClick = remember(confirm, submitted, onSubmit, snapshot, form, reason, error) { { submitRevision(onSubmit, snapshot, form, confirm, submitted, reason, error) } }, enabled = !locked) { Text("Crear versión") }
/**
 * This closes the confirmation dialog without submitting and leaves the edits in place.
 */
@Composable
private fun cancelButton(confirm: MutableState<Boolean>) = TextButton(onClick = remember(confirm) { { confirm.value = false } }) { Text("Cancelar") }

/**
 * The count covers all rows, including rows a driver could not edit.
 */
@Composable
private fun revisionSummary(rows: SnapshotStateList<EditableRevisionRow>) = Text("Se creará una nueva versión del circuito con ${rows.size} recorridos. La versión anterior se conserva.")

// Callbacks that apply edits from the revision form to the circuit fields or to
// a journey row, and the mappers that turn service, vehicle and driver choices
// into labels. Editing any field clears the current error message.

private fun onNameChange(nameDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    // Writing the name triggers a new form and validation on the next recomposition.
    setName(nameDelegate, it)
    setError(errorDelegate, "")
}

private fun onStartChange(startDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setStart(startDelegate, it)
    setError(errorDelegate, "")
}

private fun onEndChange(endDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setEnd(endDelegate, it)
    setError(errorDelegate, "")
}

private fun onRowOriginChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    // The new value is copied onto the row captured at composition, not onto a fresh read of the
    // list.
    updateRow(rows, errorDelegate, index, row.copy(origin = it))
}

private fun onRowDestinationChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(destination = it))
}

// Service options are (key, label) pairs; the label is shown, the key is stored.
private fun onServiceTypeChange(it: Pair<String, String>): String {
    return it.second
}

private fun onRowServiceTypeChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: Pair<String, String>
) {
    // Only the key goes into the journey, which is the value the content's picker uses to find the
    // selected option.
    updateRow(rows, errorDelegate, index, row.copy(serviceType = it.first))
}

private fun onSavedVehicleSelected(it: SavedVehicle): String {
    // The picker shows each saved vehicle by its plate alone.
    return it.plate
}

private fun onRowVehicleChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: SavedVehicle
) {
    // Picking a saved vehicle keeps nothing but its plate, the same field that typing in
    // onRowVehiclePlateChange writes. The row holds no reference to the SavedVehicle itself.
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = it.plate))
}

private fun onRowVehiclePlateChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = it))
}

// Drivers without app access are still listed, but marked as such.
private fun onDriverSelected(it: DriverAccess): String {
    return it.driverName + (if (!it.active) " · acceso a app desactivado" else "")
}

private fun onRowDriverChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: DriverAccess
) {
    // Only the membership id is stored, and the shown label comes from onDriverSelected.
    updateRow(rows, errorDelegate, index, row.copy(driverMembershipId = it.membershipId))
}

/**
 * Same format as onDriverSelected, so both pickers read alike.
 */
private fun onSecondaryDriverSelected(it: DriverAccess): String {
    return it.driverName + (if (!it.active) " · acceso a app desactivado" else "")
}

private fun onRowSecondaryDriverChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: DriverAccess
) {
    // The options offered leave out the primary driver, so this id differs from the row's first
    // driver when it is set here.
    updateRow(rows, errorDelegate, index, row.copy(secondaryDriverMembershipId = it.membershipId))
}

// 0 means no second driver assigned.
private fun onRemoveSecondaryDriver(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>
) {
    updateRow(rows, errorDelegate, index, row.copy(secondaryDriverMembershipId = 0L))
}

private fun onReasonChange(reasonDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    // A changed reason clears any stored error, so the publish button's state follows the
    // validation messages again.
    setReason(reasonDelegate, it)
    setError(errorDelegate, "")
}

// The state of the circuit fields, read and written by the callbacks above.
private fun nameText(name: MutableState<String>): String = name.read()
private fun startText(start: MutableState<String>): String = start.read()
private fun endText(end: MutableState<String>): String = end.read()
private fun reasonText(reason: MutableState<String>): String = reason.read()
private fun setName(name: MutableState<String>, value: String) = name.write(value)
private fun setStart(start: MutableState<String>, value: String) = start.write(value)
private fun setEnd(end: MutableState<String>, value: String) = end.write(value)
private fun setReason(reason: MutableState<String>, value: String) = reason.write(value)
private fun setError(error: MutableState<String>, value: String) = error.write(value)

// One field of a journey row; each goes through updateRow like the callbacks above.
private fun onRowDateChange(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, it: String) = updateRow(rows, error, index, row.copy(date = it))
private fun onRowContractorNameChange(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, it: String) = updateRow(rows, error, index, row.copy(contractorName = it))
private fun onRowContractorTaxIdChange(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, it: String) = updateRow(rows, error, index, row.copy(contractorTaxId = it))
private fun onRowStopsChange(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, it: String) = updateRow(rows, error, index, row.copy(stops = it))
private fun onRowDetailChange(index: Int, row: StandaloneRevisionJourney, rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, it: String) = updateRow(rows, error, index, row.copy(detail = it))
/**
 * All row edits go through here into update, which writes the row and clears the error message.
 */
private fun updateRow(rows: SnapshotStateList<EditableRevisionRow>, error: MutableState<String>, index: Int, row: StandaloneRevisionJourney) = rows.update(index, row, error)

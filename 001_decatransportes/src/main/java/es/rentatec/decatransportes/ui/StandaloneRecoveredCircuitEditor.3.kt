/*
 * Shows an editor for a rejected circuit restored as a local draft, plus a screen for a revision
 * that is still pending. The editor copies the draft's circuit fields and journey rows into
 * saveable state keyed by draftId. It re-runs every validation on each recomposition, and the
 * submit button only opens a confirmation dialog. Only that dialog builds the edited form and
 * hands it to onSubmit. Each row is drawn by EditableRecoveredJourney, which never changes state
 * itself: it passes an edited copy of its journey back, and the parent swaps that copy into its
 * row list and clears the error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot

/**
 * Holds every edit locally and calls onSubmit at most once per confirmation, passing the untouched
 * draft, the edited form and the reason text. While busy or submitted is true, the circuit fields,
 * the row editors, cancellation and confirmation are all disabled.
 */
@Composable
private fun StandaloneRecoveredCircuitEditor(
    draft: StandaloneRestoredRejectedCircuit,
    fresh: StandaloneRevisionSnapshot,
    drivers: List<DriverI>,
    savedVehicles: List<SavedVehicleI>,
    actorRole: RecoveredCircuitActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRestoredRejectedCircuit, StandaloneRevisionForm, String) -> Unit,
) {
    val form = draft.form
    val drafts = form.journeys
    // Rows survive configuration changes through the custom saver, and they are rebuilt from the
    // draft whenever draftId changes. Each row's stableKey comes from revisionKey and serves as
    // the LazyColumn item key, so a row keeps its identity when its journey is replaced.
    val rows = rememberSaveable(draft.draftId, saver = EditableRecoveredRow.Saver) {
        drafts.map { journey ->
            EditableRecoveredRow(
                stableKey = journey.revisionKey,
                journey = journey,
            )
        }.toMutableStateList()
    }
    // Weekdays are kept as one comma-joined string, so [1,3,5] becomes "1,3,5". On submit it is
    // split again, and any part that isn't a number is dropped, so "1, x,3" gives [1,3].
    var operationScope by rememberSaveable(draft.draftId) {
        mutableStateOf(form.circuitWeekDayNumbers.joinToString(","))
    }
    var name by rememberSaveable(draft.draftId) { mutableStateOf(form.name) }
    var start by rememberSaveable(draft.draftId) { mutableStateOf(form.validFromIso) }
    var end by rememberSaveable(draft.draftId) { mutableStateOf(form.validToIso) }
    // The initial reason is computed once per draftId from the form's type, revision reason and
    // free notes. After that only the text field changes it.
    var reason by rememberSaveable(draft.draftId) {
        mutableStateOf(validityDependentReason(form.type, form.revisionReason, form.freeformNotes))
    }
    // These four flags are also keyed by draftId, so a different draft starts with both dialogs
    // closed, no lock and no error.
    var confirm by rememberSaveable(draft.draftId) { mutableStateOf(false) }
    var discard by rememberSaveable(draft.draftId) { mutableStateOf(false) }
    var submitted by rememberSaveable(draft.draftId) { mutableStateOf(false) }
    var error by rememberSaveable(draft.draftId) { mutableStateOf("") }

    // Clears the submitted lock when the effect leaves composition or draftId changes.
    DisposableEffect(draft.draftId) { onDispose { submitted = false } }

    // Replaces the journey of one row and clears any previous error.
    fun update(index: Int, newValue: StandaloneRevisionJourney) {
        // Writing a copied row into the snapshot list triggers recomposition. Because the copy
        // keeps the same stableKey, the lazy item isn't recreated. Any edit also wipes the last
        // submit error.
        rows[index] = rows[index].copy(journey = newValue)
        error = ""
    }

    // Blocks a second submission while one is running or already sent.
    val locked = busy || submitted

    // The dismiss request does nothing, so only the two buttons can close this dialog. Only
    // "Cancelar edición" calls onCancel.
    if (discard) {
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Cancelar edición") },
            text = { Text("Se cerrará el editor sin enviar la corrección desde este dispositivo.") },
            confirmButton = {
                TextButton(onClick = { discard = false; onCancel() }) {
                    Text("Cancelar edición")
                }
            },
            dismissButton = { TextButton(onClick = { discard = false }) { Text("Seguir editando") } },
        )
    }

    // Tapping outside closes this dialog only while nothing is busy or submitted. That stops the
    // dialog from vanishing mid-submission.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!busy && !submitted) confirm = false },
            title = { Text("Confirmar corrección") },
            text = {
                Text(
                    if (draft.action == "revise") {
                        "Se preparará una nueva versión; se conserva la hoja anterior."
                    } else {
                        "Se preparará el circuito con ${rows.size} recorridos."
                    }
                )
            },
            confirmButton = {
                TextButton(enabled = !locked, onClick = {
                    confirm = false
                    submitted = true
                    try {
                        // The dialog is closed and submitted is set before the form is built, so a
                        // second tap can't submit twice. Only the name, dates, weekdays and
                        // journeys are replaced; every other field of the draft form is kept.
                        val edited = form.copy(
                            name = name,
                            validFromIso = start,
                            validToIso = end,
                            circuitWeekDayNumbers = operationScope.split(",").mapNotNull { it.trim().toIntOrNull() },
                            journeys = rows.map { it.journey },
                        )
                        // If building the copy or a synchronous part of onSubmit throws, the catch
                        // releases the lock and shows the exception message. Without a message it
                        // shows a fixed text.
                        onSubmit(draft, edited, reason)
                    } catch (e: Exception) {
                        submitted = false; error = e.message ?: "No se pudo preparar la rectificación."
                    }
                }) { Text("Confirmar") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Revisar cambios") } },
        )
    }

    // The cancel action only opens the discard dialog, and it is ignored while a submission is
    // running or already sent.
    RecoveredCircuitDraftSurface(
        reference = draft.reference,
        onCancel = { if (!busy && !submitted) discard = true },
    ) {
        // Vehicles without a remoteId are left out, so journeys that point to them are checked
        // against the remote ids only.
        val vehicleIds = savedVehicles.mapNotNull { it.remoteId }.toSet()
        // Combines the per-row and circuit-level issues. distinct() removes repeated messages, and
        // only the first issue is ever shown on screen.
        val issues = (
            rows.flatMap { row -> row.journey.validationIssues(vehicleIds) } +
                circuitLevelIssues(
                    vehicles = rows.map { it.journey.vehicle.orEmpty() },
                    classification = rows.map { it.journey.classification.orEmpty() },
                    daySets = rows.map { it.journey.operationWeekDays },
                    isMixedNonMonFri = it.effectiveWeekDayMask == 0
                )
            ).distinct()
        // A separator row ("sep") contributes its raw departure time. Every other row contributes
        // effectiveHour of its departure and day-set code, and a null result is dropped from the
        // list.
        val requiredSchedules = rows.mapNotNull { row ->
            row.journey.hourDepart.takeIf { row.journey.classification == "sep" }
                ?: effectiveHour(row.journey.hourDepart, row.journey.daySet)
        }
        // Fits the server snapshot to the chosen day mask and the required departure times. A null
        // result blocks submission and shows the "server data not available" message.
        val trip =
            fresh
                .fitTo(
                    effectiveDayMask(operationScope.digits()),
                    requiredSchedules,
                )
        // Checks the journeys of the original draft, not the edited rows. It is true only when
        // none of them has skippedCalendar.
        val applied = drafts.none(StandaloneRevisionJourney::skippedCalendar)
        // The end date used for checks is the snapshot's rejected end date when one exists, and
        // only otherwise the trimmed text the user typed.
        val checkedNameEnd = trip?.rejectedEndIso ?: end.trim()
        // The date-range check comes first. Only when it passes and the action isn't "revise" is
        // the active-period check against the snapshot's today applied.
        val validityMessage =
            validityIssue(start, checkedNameEnd, trip?.validFromMinimumIso)
                ?: if (draft.action != "revise") {
                    activePeriodIssue(checkedNameEnd, trip?.today)
                } else {
                    null
                }
        val calendarProblem = trip?.journeys?.any(::incompleteCalendar) == true
        // Any one of these conditions disables the send button. Every value here is recomputed on
        // each recomposition, so the button follows each keystroke.
        val blocked = rows.isEmpty() || name.isBlank() || issues.isNotEmpty() || reason.isBlank() ||
            validityMessage != null || busy || submitted || trip == null
        // Starts empty and is only ever marked as grouped, when a row uses "Agrupar por hora".
        var mutation by rememberSaveable(draft.draftId) { mutableStateOf(RecoveredCircuitSurvivorHydrator.EMPTY) }

        // The bottom padding keeps the last items from sitting flush at the end of the list.
        LazyColumn(contentPadding = PaddingValues(bottom = 72.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { AdviceCard("Revisar intacto puntúa el texto; los combos solo prellenan cuando son percibidos y válidos.") }
            item { Text("Circuito", fontFamily = LocalAppFontFamily.current, fontWeight = FontWeight.Black) }
            item { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nombre") }, enabled = !busy && !submitted, modifier = Modifier.fillMaxWidth()) }
            item {
                // The field shows an error while the scope contains no digits, and each change
                // clears the last submit error.
                OperationDaysField(
                    value = operationScope,
                    label = "Días operativos",
                    error = "Selecciona los días operativos del circuito.".takeIf { operationScope.digits().isEmpty() },
                    enabled = !busy && !submitted,
                    onValueChange = {
                        operationScope = it
                        error = ""
                    },
                )
            }
            item { OutlinedTextField(value = start, onValueChange = { start = it }, label = { Text("Válido desde AAAA-MM-DD") }, enabled = !busy && !submitted, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(value = end, onValueChange = { end = it }, label = { Text("Válido hasta AAAA-MM-DD") }, enabled = !busy && !submitted, modifier = Modifier.fillMaxWidth()) }
            // Rows are keyed by stableKey, and the number shown to the user starts at 1, not 0.
            itemsIndexed(rows, key = { _, row -> row.stableKey }) { index, row ->
                EditableRecoveredJourney(
                    index = index + 1,
                    form = row.journey,
                    circuit = form,
                    drivers = drivers,
                    context = fresh,
                    referenceRows = rows.mapIndexed { candidateIndex, candidate ->
                        candidate.stableKey to candidate.journey.copy(daySetId = "", daySet = "")
                    },
                    enabled = !busy && !submitted,
                    onChange = { update(index, it) },
                    onGrouped = {
                        update(index, it)
                        mutation = mutation.markGrouped()
                    },
                )
            }
            item {
                // Unlike the other fields, this one doesn't take the enabled flag. It shows as an
                // error when a submit error exists, or when the reason is blank and there are rows
                // to correct.
                OutlinedTextField(value = reason, onValueChange = { reason = it; error = "" }, label = { Text("Motivo de corrección") }, isError = error.isNotBlank() || (reason.isBlank() && rows.isNotEmpty()), modifier = Modifier.fillMaxWidth())
            }
            item {
                // The button never submits on its own; it only opens the confirmation dialog.
                Button(enabled = !blocked, onClick = { confirm = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (draft.action == "revise") "Enviar corrección" else "Reintentar envío")
                }
            }
            when {
                // The branches are checked in order, and only the first match shows a message: row
                // or circuit issues, then a missing reason, then the dates, then missing server
                // data.
                issues.isNotEmpty() -> item { Text(issues.first(), color = MaterialTheme.colorScheme.error) }
                reason.isBlank() && rows.isNotEmpty() -> item { Text("Escriba el motivo de la corrección.", color = MaterialTheme.colorScheme.error) }
                validityMessage != null ->
                    item { Text(validityMessage, color = MaterialTheme.colorScheme.error) }
                trip == null -> item { Text("Los datos del servidor aún no están disponibles.", color = MaterialTheme.colorScheme.error) }
            }
            if (trip?.journeys?.any(::changedSchedule) == true && reason.isNotBlank()) {
                // The audit preview appears only if a fitted journey's schedule changed and a
                // reason is filled in. The audit can be read only by a coordinator with a positive
                // membership id.
                item { FleetAuditPreviewCard(ScheduleMigrationStats("circuit", applied, calendarProblem), canReadAudit = actorRole == RecoveredCircuitActorRole.COORDINATOR && actorMembershipId > 0L, pending = false, entries = emptyList(), complete = true, missingPeriods = 0, onRetry = { }) }
            }
            // The submit error appears below the list contents, apart from the validation message
            // above.
            if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Draws one journey row. Every edit is sent as a copy of form through onChange, and grouping by
 * hour is sent through onGrouped instead, so the parent can record the grouping.
 */
@Composable
private fun EditableRecoveredJourney(
    index: Int,
    form: StandaloneRevisionJourney,
    circuit: StandaloneRevisionForm,
    drivers: List<DriverI>,
    context: StandaloneRevisionSnapshot,
    referenceRows: List<Pair<String, StandaloneRevisionJourney>>,
    enabled: Boolean,
    onChange: (StandaloneRevisionJourney) -> Unit,
    onGrouped: (StandaloneRevisionJourney) -> Unit,
) {
    val clock = RememberDecaClock
    val badge = countdownLabel(form.hourDepart, clock)
    val depart = effectiveHour(form.hourDepart, form.daySet)
    // An empty weekday list falls back to that of the first snapshot journey with the same
    // daySetId. If none matches, it stays empty.
    val effectiveDays = form.operationWeekDays.ifEmpty {
        context.journeys.firstOrNull { it.daySetId == form.daySetId }?.operationWeekDays.orEmpty()
    }
    // Looks for the schedule that comes before this row among the other rows, leaving this one out
    // by revisionKey. Separator rows are passed as "separador" and all others as "recorrido". The
    // reference time takes this row's effective departure, or null if that is blank.
    val reference = schedulePredecessor(
        reference = context.referenceTime?.copy(hhmm = depart.ifBlank { null }),
        others = referenceRows
            .filter { it.first != form.revisionKey }
            .map { (_, candidate) -> ScheduledJourney(
            id = candidate.revisionKey,
            vehicleId = candidate.vehicle.orEmpty(),
            type =
                if (candidate.classification == "sep") {
                    "separador"
                } else {
                    "recorrido"
                },
            departs = candidate.hourDepart,
            daySetId = candidate.daySetId,
            daySetCode = candidate.daySet,
            operationWeekDays = candidate.operationWeekDays,
            operationWeekDaysExact = candidate.operationWeekDaysExact,
        )},
        weekdayFriday = effectiveDay(effectiveDays),
        day = context.today,
    )
    val classification = dayClassification(effectiveDays, context.todayWeekDay)
    // Any weekday picked by hand is stored with operationWeekDaysExact set to true.
    val updateExact = { days: List<Int> -> onChange(form.copy(operationWeekDays = days, operationWeekDaysExact = true)) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("#$index ${form.classification} · ${days.label()}", fontFamily = LocalAppFontFamily.current, fontWeight = FontWeight.Bold)
        ProvisionalScheduleCard(effectiveHour(form.hourDepart, form.daySet), depart, badge, classification.text, classification.current || classification.subday)
        // The weekday field is read-only while editing is disabled or the row's calendar is not
        // yet confirmed.
        ScheduleDayField(effectiveDays, context.todayWeekDay, !enabled || !form.calendarConfirmed, updateExact)
        ScheduleReferenceCard("Hora anterior de referencia", reference)
        AdviceCard("Cambiar el día no mueve la hora sola; para recalcular use «Agrupar por hora».")
        if (days.source != "exact") AdviceCard("Aún no se conoce el código utilizável; se usará 5 LaV hasta cargarlo.")
        if (days == EditableScheduleDays.Invalid) AdviceCard("Hay que seleccionar al menos un día.")
        // A blank driver is shown as no selection, and clearing the selection stores an empty
        // string.
        DriverDropdown(drivers, form.driverUmt.ifBlank { null }, enabled) { onChange(form.copy(driverUmt = it.orEmpty())) }
        // Recomputed only when the row, circuit, snapshot or reference rows change. The "Unidad
        // pendiente de completar." note is removed first, and the circuit is evaluated with the
        // reference rows' journeys.
        val unitEvaluated = remember(form, circuit, context, referenceRows) {
            apply(
                form.copy(observations = form.observations.filterNot { it == "Unidad pendiente de completar." }),
                circuit.copy(journeys = referenceRows.map { it.second }),
                context,
            )
        }
        // With no unit chosen, the first recommended flag is preselected. The picker can only be
        // changed when the evaluated row is classified "rec".
        UnitTogglePicker(
            leftUnit = circuit.leftUnit,
            rightUnit = circuit.rightUnit,
            selected = form.leftRight.ifEmpty { context.recommendedLeftRightFlags(unitEvaluated).firstOrNull() },
            enabled = enabled && unitEvaluated.classification == "rec",
            suggested = unitEvaluated.leftRight,
        ) { onChange(form.copy(leftRight = it)) }
        // The reason field is required, and shown as an error when blank, only for separator rows.
        OutlinedTextField(
            value = form.route,
            onValueChange = { onChange(form.copy(route = it)) },
            label = { Text(if (form.classification == "sep") "Motivo del separador *" else "Motivo del separador (opcional)") },
            isError = form.classification == "sep" && form.route.isBlank(),
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(form.hourDepart, { onChange(form.copy(hourDepart = it)) }, label = { Text("Salida HH:MM") }, enabled = enabled, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(form.hourReturn, { onChange(form.copy(hourReturn = it)) }, label = { Text("Llegada HH:MM") }, enabled = enabled, modifier = Modifier.fillMaxWidth())
        // Both times must be readable by the clock before grouping is allowed, so a partly typed
        // time such as "7:" turns off the button.
        val scheduleOk = clock(form.hourDepart) != null && clock(form.hourReturn) != null
        if (!scheduleOk) {
            Text(
                "Revisa las horas antes de agrupar.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Replaces the departure with the effective hour and stores the grouped hour for that day
        // set. It goes through onGrouped, so the parent also marks the mutation.
        Button(
            onClick = { onGrouped(form.copy(hourDepart = depart, groupedHour = grouped(depart, form.daySet))) },
            enabled = enabled && scheduleOk,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Agrupar por hora (${countdownLabel(depart, clock) ?: "-"})") }
        // Each observation on the journey is shown as its own advice card.
        form.observations.forEach { issue -> AdviceCard(issue) }
        HorizontalDivider()
    }
}

/**
 * Both buttons are turned off while busy, and the screen only calls back to the caller. Nothing
 * here sends data.
 */
@Composable
fun StandaloneRecoveredCircuitPending(busy: Boolean, onBack: () -> Unit, onResume: () -> Unit) =
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Icon(Icons.Outlined.CloudOff, null, Modifier.size(52.dp), tint = MaterialTheme.colorScheme.error)
        Text("Revisión pendiente", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("El circuito sigue como rechazado. Verifique su conexión; no se enviará ningún cambio automáticamente.")
        Button({ onResume() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Quiero terminar esta revisión") }
        Button({ onBack() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Volver") }
    }

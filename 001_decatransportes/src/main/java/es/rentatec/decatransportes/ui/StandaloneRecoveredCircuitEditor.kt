package es.rentatec.decatransportes.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.validateStandaloneDriverRevision
import es.rentatec.decatransportes.util.validateStandaloneRevision

/** Edits a recovered rejected circuit and submits it as a new circuit or as a revision. */
@Composable
internal fun StandaloneRecoveredCircuitEditor(
    draft: StandaloneRestoredRejectedCircuit,
    fresh: StandaloneRevisionSnapshot?,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    actorRole: RecoveredCircuitActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRestoredRejectedCircuit, StandaloneRevisionForm, String) -> Unit
) {
    // Every remember below is keyed on this list, so a different attempt, request, role or
    // membership discards all edits and reloads from the draft.
    val scope = listOf(
        draft.source.attempt.accountId, draft.source.attempt.companyId, draft.source.attempt.membershipId,
        draft.source.attempt.requestId, actorRole, actorMembershipId
    )
    val driverMode = actorRole == RecoveredCircuitActorRole.DRIVER
    // A blank draft scope is filled from the fresh sheet only for drivers. The company starts with
    // an empty scope.
    val operationScope = remember(scope) { mutableStateOf(draft.form.operationScope.ifBlank { if (driverMode) fresh?.form?.operationScope.orEmpty() else "" }) }
    val name = remember(scope) { mutableStateOf(draft.form.circuitName) }
    val start = remember(scope) { mutableStateOf(draft.form.periodStart) }
    val end = remember(scope) { mutableStateOf(draft.form.periodEnd) }
    val reason = remember(scope) { mutableStateOf(draft.reason) }
    val rows = remember(scope) { mutableStateListOf<EditableRecoveredRow>().apply { addAll(draft.form.journeys.map { EditableRecoveredRow(value = it) }) } }
    val confirm = remember(scope) { mutableStateOf(false) }
    val discard = remember(scope) { mutableStateOf(false) }
    val submitted = remember(scope) { mutableStateOf(false) }
    // submitted locks the editor from the tap until busy turns on. It is cleared once busy turns
    // off, so the form unlocks after the submission finishes.
    LaunchedEffect(busy, submitted.value) { if (!busy && submitted.value) submitted.value = false }
    val error = remember(scope) { mutableStateOf("") }
    val locked = busy || submitted.value
    val types = listOf("discrecional" to "Discrecional", "turistico" to "Turístico", "refuerzo_regular" to "Refuerzo regular", "colaboracion_regular_especial" to "Colaboración regular especial")
    val form = StandaloneRevisionForm(name.value, start.value, end.value, rows.map { it.value }, operationScope.value)
    // A revision is current only if the fresh sheet matches this company, document and snapshot
    // hash, and the attempt expects exactly one version more (fresh 4, expected 5). A create or
    // other action skips this check.
    val freshSnapshotCurrent = draft.action != "revise" || (fresh != null &&
        fresh.companyId == draft.source.attempt.companyId && fresh.documentId == draft.priorDocumentId &&
        fresh.snapshotHash == draft.priorSnapshotHash && fresh.documentVersion + 1 == draft.source.attempt.expectedVersion)
    // Form errors take precedence, then a stale sheet, then driver restrictions. Validation is
    // null only when every check passes.
    val validation = validateStandaloneRevision(form) ?: when {
        !freshSnapshotCurrent -> "La hoja cambió. Actualiza el circuito antes de continuar."
        driverMode && draft.action == "create" -> "Solo la empresa puede crear un circuito."
        // For a revision, freshSnapshotCurrent has already required fresh to be non-null.
        driverMode -> validateStandaloneDriverRevision(fresh!!.form, form, actorMembershipId)
        else -> null
    }
    Column(Modifier.fillMaxSize()) {
        // The form takes the remaining height and scrolls; the action buttons stay below it.
        ScrollablePage(Modifier.weight(1f).fillMaxWidth()) {
            StandaloneRecoveredCircuitEditorPage(draft, operationScope, locked, driverMode, name, error, rows, reason, start, end, actorMembershipId, types, savedVehicles, drivers)
        }
        // A submission error wins over validation, and a revision without a reason gets its own
        // prompt. Otherwise the generic prompt shows even when everything is valid.
        Text(error.value.ifBlank { validation ?: if (draft.action == "revise" && reason.value.isBlank()) "Indica el motivo de la rectificación." else "Revisa los datos antes de continuar." })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { discard.value = true }, enabled = !locked) { Text("Descartar") }
            // A revision also needs a non-blank reason; other actions only need validation to
            // pass.
            Button(onClick = { confirm.value = true }, enabled = !locked && validation == null && (draft.action != "revise" || reason.value.isNotBlank())) { Text("Revisar cambios") }
        }
    }
    if (discard.value) AlertDialog(onDismissRequest = { discard.value = false }, title = { Text("Descartar borrador") }, text = { Text("Se conservará sin enviarlo y podrás continuar más tarde.") }, confirmButton = { Button(onClick = { discard.value = false; onCancel() }) { Text("Descartar") } }, dismissButton = { OutlinedButton(onClick = { discard.value = false }) { Text("Seguir editando") } })
    // The submitted guard drops repeated taps. The dialog closes only if onSubmit returns; a throw
    // unlocks the form and shows an error instead.
    if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, title = { Text("Confirmar cambios") }, text = { Text(when { draft.action == "create" -> "Enviar propuesta"; rows.any { it.sourceDate in draft.affectedDates.toSet() } -> "Rectificar servicios"; else -> "Confirmar nuevos servicios" }) }, confirmButton = { Button(onClick = { if (submitted.value) return@Button; submitted.value = true; try { onSubmit(draft, form, reason.value); confirm.value = false } catch (_: Throwable) { submitted.value = false; error.value = "No se pudo validar el cambio. Revisa los datos." } }, enabled = !locked) { Text(if (draft.action == "create") "Enviar a la empresa" else "Aplicar cambios") } }, dismissButton = { OutlinedButton(onClick = { confirm.value = false }) { Text("Volver a revisar") } })
}

/**
 * A case-insensitive "especial" anywhere in the label selects AUTO, so "Colaboración regular
 * especial" is AUTO and "Discrecional" is STANDARD.
 */
internal fun authorisationVehicleTypeMode(label: String): VehicleTypeMode = if (label.contains("especial", true)) VehicleTypeMode.AUTO else VehicleTypeMode.STANDARD

internal fun authorisationBodyworkMode(label: String): BodyworkMode = if (label.contains("especial", true)) BodyworkMode.AUTO else BodyworkMode.STANDARD

@Composable
private fun EditableRecoveredRow(row: EditableRecoveredJourney, onRemoveRow: () -> Unit) {
    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(row.date, style = MaterialTheme.typography.labelMedium); Text("Días reales y lugares son obligatorios.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }; TextButton(onClick = onRemoveRow) { Icon(Icons.Default.Delete, null); Text("Eliminar") } }
        // Typing a free-text origin sets selectedPickup to -1.
        OutlinedTextField(row.origin, { row.origin = it; row.selectedPickup = -1 }, label = { Text("Origen real*") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (row.pickupDays.size > 1) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Selecciona los puntos en orden*", style = MaterialTheme.typography.bodySmall)
            // Pickups are numbered in the order they are tapped; an already chosen pickup shows
            // its position instead of a button.
            row.pickupDays.forEachIndexed { index, pickup ->
                if (pickup !in row.selectedPickupDays) OutlinedButton(onClick = { row.selectedPickupDays.add(pickup); row.syncOrigin() }, modifier = Modifier.fillMaxWidth()) { Text("${row.selectedPickupDays.size + 1}. $pickup") }
                else Text("${row.selectedPickupDays.indexOf(pickup) + 1}. $pickup", style = MaterialTheme.typography.labelMedium)
                // Undo only removes the most recent selection, so the order is unwound from the
                // end. syncOrigin runs even when nothing was selected.
                if (index < row.pickupDays.lastIndex || row.selectedPickupDays.isNotEmpty()) TextButton(onClick = { if (row.selectedPickupDays.isNotEmpty()) row.selectedPickupDays.removeAt(row.selectedPickupDays.lastIndex); row.syncOrigin() }) { Text("Deshacer") }
            }
        } else if (row.pickupDays.isNotEmpty()) Text(row.pickupDays.single(), style = MaterialTheme.typography.bodyMedium)
        // Typing a free-text destination sets selectedDrop to -1.
        OutlinedTextField(row.destination, { row.destination = it; row.selectedDrop = -1 }, label = { Text("Destino real*") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (row.dropDays.size > 1) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Selecciona el trayecto completo*", style = MaterialTheme.typography.bodySmall)
            row.dropDays.forEachIndexed { index, drop ->
                if (drop !in row.selectedDropDays) OutlinedButton(onClick = { row.selectedDropDays.add(drop); row.syncDestination() }, modifier = Modifier.fillMaxWidth()) { Text("${row.selectedDropDays.size + 1}. $drop") }
                else Text("${row.selectedDropDays.indexOf(drop) + 1}. $drop", style = MaterialTheme.typography.labelMedium)
                if (index < row.dropDays.lastIndex || row.selectedDropDays.isNotEmpty()) TextButton(onClick = { if (row.selectedDropDays.isNotEmpty()) row.selectedDropDays.removeAt(row.selectedDropDays.lastIndex); row.syncDestination() }) { Text("Deshacer") }
            }
        } else if (row.dropDays.isNotEmpty()) Text(row.dropDays.single(), style = MaterialTheme.typography.bodyMedium)
        StandaloneRecoveredModeGroup("Origen-destino autorizado", STANDALONE_AUTHORISATION_SENTINEL, row.originDestinationMode) { row.originDestinationMode = it }
        StandaloneRecoveredModeGroup("Tipo de vehículo", STANDALONE_AUTHORISATION_SENTINEL, row.vehicleTypeMode) { row.vehicleTypeMode = it }
        StandaloneRecoveredModeGroup("Carrocería", STANDALONE_AUTHORISATION_SENTINEL, row.bodyworkMode) { row.bodyworkMode = it }
        VehicleCapacityStepper(row.plazas, { row.plazas = it }, Modifier.fillMaxWidth())
        // The modes and capacity above apply to every source date in the block, not only the one
        // in the header.
        Text("Se aplicará a todos los ${row.sourceDates.size} servicios del bloque.", style = MaterialTheme.typography.labelMedium)
        Text(row.sourceDates.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}

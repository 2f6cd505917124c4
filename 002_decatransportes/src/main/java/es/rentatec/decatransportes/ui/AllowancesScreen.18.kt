package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Editable fields of an allowance concept: name, price (per hour or fixed) and active flag.
@Composable
private fun ConceptEditorFields(
    name: MutableState<String>,
    price: MutableState<String>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
    showHelp: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Toggles whether the concept explanation is shown; the label follows the current state.
        TextButton(onClick = { showHelp.value = !showHelp.value }) {
            Text(
                if (showHelp.value) "Ocultar explicación"
                else "¿Qué significa cada concepto?",
            )
        }
        // The concept name is capped at 120 characters as typed.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Price is kept as raw text capped at 12 characters and not parsed here. The label reads
        // per hour only when unit is exactly "hour"; any other unit is shown as a fixed amount.
        OutlinedTextField(
            value = price.value,
            onValueChange = { price.value = it.take(12) },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    if (unit.value == "hour") "Tarifa por hora (€)"
                    else "Importe fijo (€)",
                )
            },
        )
        Row {
            Switch(
                checked = active.value,
                onCheckedChange = { active.value = it },
            )
        }
    }
}

/**
 * Review or correction dialog for one allowance entry. On confirm it closes itself by clearing
 * reviewing, then hands the payload and all shared state to applyAllowanceMutation.
 */
@Composable
private fun ReviewDialog(
    entry: AllowanceEntry,
    scope: CoroutineScope,
    pendingStore: Preferences,
    pendingConcept: MutableState<Any?>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    reviewing: MutableState<AllowanceEntry?>,
    busy: MutableState<Boolean>,
    error: MutableState<Any?>,
    notice: MutableState<Any?>,
    month: MutableState<Any?>,
    selectedDriverId: MutableState<Any?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<Any?>,
    loadedMonth: MutableState<Any?>,
    loadedDriverId: MutableState<Any?>,
    loadedOffset: MutableIntState,
) {
    // Any status other than "pending" goes through the correction flow, and its choices leave out
    // the entry's current status, so the list never offers a no-op change.
    val requiresCorrection = entry.status != "pending"
    val choices =
        if (requiresCorrection) {
            listOf(
                "pending" to "Pendiente",
                "approved" to "Aprobado",
                "rejected" to "Rechazado",
            ).filterNot { it.first == entry.status }
        } else {
            listOf("approved" to "Aprobar", "rejected" to "Rechazar")
        }
    // Keyed on both id and status so the default choice resets when another entry opens or the
    // entry's status changes; a pending entry starts on "approved".
    val selected =
        remember(entry.id, entry.status) { mutableStateOf(choices.first().first) }
    val reason = remember(entry.id) { mutableStateOf("") }
    // A reason is needed for every correction and every rejection; only approving a pending entry
    // may go without one. The confirm button checks the trimmed text, so whitespace alone does not
    // count.
    val reasonRequired = requiresCorrection || selected.value == "rejected"
    // While a mutation is busy, outside taps and Cancel both leave the dialog open.
    AlertDialog(
        onDismissRequest = {
            if (!busy.value) reviewing.value = null
        },
        confirmButton = {
            Button(
                onClick = {
                    val payload =
                        if (requiresCorrection) {
                            // Corrections carry the revision the dialog was opened with and a new
                            // "pc-" prefixed UUID generated on each confirm click.
                            JSONObject()
                                .put("action", "correct")
                                .put("id", entry.id)
                                .put("expected_revision", entry.revision)
                                .put("status", selected.value)
                                .put("reason", reason.value.trim())
                                .put(
                                    "client_request_id",
                                    "pc-${UUID.randomUUID()}",
                                )
                        } else {
                            // Reviews send no revision or request id; they assert only that the
                            // entry is still "pending".
                            JSONObject()
                                .put("action", "review")
                                .put("id", entry.id)
                                .put("decision", selected.value)
                                .put("reason", reason.value.trim())
                                .put("expected_status", "pending")
                        }
                    reviewing.value = null
                    applyAllowanceMutation(
                        scope = scope,
                        busy = busy,
                        pendingStore = pendingStore,
                        pendingKey = pendingKey,
                        error = error,
                        notice = notice,
                        pendingConcept = pendingConcept,
                        api = api,
                        token = token,
                        companyId = companyId,
                        month = month,
                        selectedDriverId = selectedDriverId,
                        serviceOffset = serviceOffset,
                        snapshot = snapshot,
                        loadedMonth = loadedMonth,
                        loadedDriverId = loadedDriverId,
                        loadedOffset = loadedOffset,
                        payload = payload,
                        successNotice =
                            if (requiresCorrection) "Estado rectificado."
                            else
                                if (selected.value == "approved") "Registro aprobado."
                                else "Registro rechazado.",
                    )
                },
                enabled =
                    !busy.value &&
                        choices.any { it.first == selected.value } &&
                        (!reasonRequired || reason.value.trim().isNotEmpty()),
            ) {
                Text(
                    if (requiresCorrection) "Guardar rectificación"
                    else
                        if (selected.value == "rejected") "Confirmar rechazo"
                        else "Aprobar",
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = { reviewing.value = null },
                enabled = !busy.value,
            ) { Text("Cancelar") }
        },
        title = {
            Text(if (requiresCorrection) "Rectificar estado" else "Revisar registro")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row {
                    choices.forEach { (id, label) ->
                        FilterChip(
                            selected = selected.value == id,
                            onClick = { selected.value = id },
                            label = { Text(label) },
                        )
                    }
                }
                // The reason is capped at 500 characters and sent trimmed.
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            if (requiresCorrection) "Motivo de la rectificación · obligatorio"
                            else "Motivo del rechazo · obligatorio",
                        )
                    },
                    singleLine = false,
                )
            }
        },
    )
}

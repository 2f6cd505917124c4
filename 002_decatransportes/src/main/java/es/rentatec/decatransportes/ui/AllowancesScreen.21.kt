package es.rentatec.decatransportes.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.api.DecaApiClient
import java.time.YearMonth
import java.util.concurrent.CancellationException
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the status history of an entry and opens it once loaded; ignored while another request runs.
private fun openHistory(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: androidx.compose.runtime.MutableState<YearMonth>,
    historyItems: androidx.compose.runtime.MutableState<List<AllowanceHistoryItem>>,
    historyFor: androidx.compose.runtime.MutableState<AllowanceEntry?>,
    entry: AllowanceEntry
) {
    // Set before launching, so a second tap is ignored even before the coroutine starts running.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Clear any earlier message so a failure from a previous attempt is not shown next to
        // fresh data.
        error.value = ""
        try {
            val json =
                withContext(Dispatchers.IO) { loadHistoryJson(api, token, companyId, entry, month) }
            // A missing "history" key or any missing field below throws, which lands in the
            // generic catch and leaves the previous dialog state untouched.
            val array = json.getJSONArray("history")
            historyItems.value =
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    AllowanceHistoryItem(
                        item.getString("previous_status"),
                        item.getString("status"),
                        item.getString("reason"),
                        item.getString("created_at")
                    )
                }
            // Set only after every item parsed, so the history opens only with a complete list for
            // this entry.
            historyFor.value = entry
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // Exceptions with no message fall back to the fixed Spanish text.
            error.value = e.message ?: "No se pudo cargar el historial. Inténtalo de nuevo."
        } finally {
            // Runs on success, failure and cancellation alike, so the screen can never stay locked
            // as busy.
            busy.value = false
        }
    }
}

private fun readName(name: androidx.compose.runtime.MutableState<String>) =
    name.value

private fun writeName(name: androidx.compose.runtime.MutableState<String>, value: String) {
    name.value = value
}

private fun readPrice(price: androidx.compose.runtime.MutableState<String>) =
    price.value

private fun writePrice(price: androidx.compose.runtime.MutableState<String>, value: String) {
    price.value = value
}

private fun readUnit(unit: androidx.compose.runtime.MutableState<String>) =
    unit.value

private fun writeUnit(unit: androidx.compose.runtime.MutableState<String>, value: String) {
    unit.value = value
}

private fun readActive(active: androidx.compose.runtime.MutableState<Boolean>) =
    active.value

private fun writeActive(active: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    active.value = value
}

private fun readShowHelp(showHelp: androidx.compose.runtime.MutableState<Boolean>) =
    showHelp.value

private fun writeShowHelp(showHelp: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showHelp.value = value
}

// Enabled only with a non-blank name, a parsed price and no request running.
@Composable
private fun AllowanceSaveButton(
    cents: Long?,
    name: androidx.compose.runtime.MutableState<String>,
    unit: androidx.compose.runtime.MutableState<String>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    original: AllowanceConcept?,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingStore: Preferences,
    pendingConcept: androidx.compose.runtime.MutableState<ConceptFormSnapshot?>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    creating: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<AllowanceConcept?>,
    error: androidx.compose.runtime.MutableState<String>,
    notice: androidx.compose.runtime.MutableState<String>,
    month: androidx.compose.runtime.MutableState<YearMonth>,
    selectedDriverId: androidx.compose.runtime.MutableState<String>,
    serviceOffset: androidx.compose.runtime.MutableIntState,
    snapshot: androidx.compose.runtime.MutableState<SupervisionSnapshot?>,
    loadedMonth: androidx.compose.runtime.MutableState<String>,
    loadedDriverId: androidx.compose.runtime.MutableState<String>,
    loadedOffset: androidx.compose.runtime.MutableIntState
) {
    // The trim means a name of only spaces keeps the button disabled.
    Button(
        onClick = {
            saveAllowanceConcept(
                cents,
                original,
                name,
                unit,
                active,
                creating,
                editing,
                scope,
                busy,
                pendingStore,
                pendingKey,
                error,
                notice,
                pendingConcept,
                api,
                token,
                companyId,
                month,
                selectedDriverId,
                serviceOffset,
                snapshot,
                loadedMonth,
                loadedDriverId,
                loadedOffset
            )
        },
        enabled = name.value.trim().isNotEmpty() && cents != null && !busy.value
    ) { SaveButtonLabel() }
}

@Composable
private fun CancelEditButton(
    creating: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<AllowanceConcept?>
) {
    // Clearing both flags closes the form whether it was opened for a new concept or for an
    // existing one.
    TextButton(
        onClick = {
            creating.value = false
            editing.value = null
        }
    ) { CancelButtonLabel() }
}

@Composable
private fun AllowanceConceptTitle(original: AllowanceConcept?) {
    // A null original means the form is creating a concept, not editing one.
    Text(if (original == null) "Añadir concepto" else "Editar concepto")
}

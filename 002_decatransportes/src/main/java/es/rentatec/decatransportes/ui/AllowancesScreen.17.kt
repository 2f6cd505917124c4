package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Wraps the list content in AllowancePanel so either layout can pass its own width modifier.
 */
@Composable
private fun DriverListPanel(
    displayedDrivers: List<DirectoryPerson>,
    allDrivers: LinkedHashMap<Long, DirectoryPerson>,
    driverFilter: MutableState<String>,
    selectedDriverId: MutableState<Long?>,
    busy: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    detailTab: MutableState<Int>,
    entryLimit: MutableIntState,
    data: AllowanceSnapshot?,
    directoryError: MutableState<String?>,
    directoryRevision: MutableIntState,
    directoryLoading: MutableState<Boolean>,
    modifier: Modifier,
) = AllowancePanel(modifier) { DriverListContent(displayedDrivers, allDrivers, driverFilter, selectedDriverId, busy, serviceOffset, detailTab, entryLimit, data, directoryError, directoryRevision, directoryLoading) }

/**
 * Same wrapping as the list panel, so the detail can take a weight or the full width.
 */
@Composable
private fun DriverDetailPanel(
    selectedName: String,
    data: AllowanceSnapshot?,
    shownEntries: List<AllowanceEntry>,
    selectedDriverId: MutableState<Long?>,
    month: MutableState<String>,
    detailTab: MutableState<Int>,
    serviceOffset: MutableIntState,
    busy: MutableState<Boolean>,
    selectedFilter: MutableState<AllowanceEntryFilter>,
    entryLimit: MutableIntState,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String?,
    companyId: Long,
    reviewing: MutableState<AllowanceEntry?>,
    error: MutableState<String?>,
    historyItems: MutableState<List<AllowanceHistoryItem>>,
    historyFor: MutableState<AllowanceEntry?>,
    modifier: Modifier,
) = AllowancePanel(modifier) { DriverDetailContent(selectedName, data, shownEntries, selectedDriverId, month, detailTab, serviceOffset, busy, selectedFilter, entryLimit, scope, api, token, companyId, reviewing, error, historyItems, historyFor) }

// Wide layouts place the driver list beside the detail panel; narrow ones stack them.
@Composable
private fun AllowancesLayout(
    driverPanel: @Composable (Modifier) -> Unit,
    detailPanel: @Composable (Modifier) -> Unit,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Below 900dp the two panels cannot sit side by side, so the list is stacked above the detail.
    val compact = boxWithConstraints.maxWidth < 900.dp
    if (compact) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        driverPanel(Modifier.fillMaxWidth()); detailPanel(Modifier.fillMaxWidth())
    } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The 0.36/0.64 weights give the driver list about a third of the row and the detail about
        // two thirds.
        driverPanel(Modifier.weight(0.36f)); detailPanel(Modifier.weight(0.64f))
    }
}

private fun saveConcept(
    cents: Long?,
    original: AllowanceConcept?,
    name: MutableState<String>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editing: MutableState<AllowanceConcept?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingStore: Preferences,
    pendingKey: String,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pendingConcept: MutableState<AllowanceConcept?>,
    api: DecaApiClient,
    token: String?,
    companyId: Long,
    month: MutableState<String>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<String?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    // A null price_cents makes org.json drop the key rather than send a null value. Only the name
    // is trimmed; the unit is sent as typed.
    val payload = JSONObject().put("action", "save_concept").put("name", name.value.trim()).put("unit", unit.value).put("price_cents", cents).put("active", active.value).also { request ->
        // New concepts carry a request id so a retried submission is not saved twice.
        if (original == null) request.put("client_request_id", "pc-${UUID.randomUUID()}") else request.put("id", original.id)
    }
    // The form closes before the request is sent, so it is dismissed whatever the outcome. The
    // payload has already copied the field values.
    creating.value = false
    editing.value = null
    // The payload goes through the shared update path together with the loaded month, driver and
    // offset, plus the notice to show on success.
    submitAllowanceUpdate(
        scope, busy, pendingStore, pendingKey, error, notice, pendingConcept, api, token, companyId,
        month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset,
        payload, "Concepto guardado.",
    )
}

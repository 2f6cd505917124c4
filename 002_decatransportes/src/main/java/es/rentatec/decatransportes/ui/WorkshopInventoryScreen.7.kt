/*
 * Picking a part, an order or a stock part copies it into its draft state and clears the editor
 * error, the reload flag and the pending request, so nothing from the previous selection shows on
 * the new one. Picking a stock part also empties its order list, count and truncation flag, then
 * starts searchStockOrders. The three save handlers each build a payload from their input and pass
 * it to commit with an action name: "save_part", "save_order" or "move_stock". No function here
 * keeps state of its own. Each writes only to the state holders its caller passes in.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.api.workshopMovementPayload
import es.rentatec.decatransportes.api.workshopOrderPayload
import es.rentatec.decatransportes.api.workshopPartPayload
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.util.WorkshopRequestJournal
import kotlinx.coroutines.CoroutineScope

// Handlers that reset the editor drafts when a row is picked and handlers
// that save parts, orders and stock moves.
private fun onPartSelected(
    partDraft: MutableState<WorkshopPart?>,
    editorError: MutableState<String?>,
    needsReload: MutableState<Boolean>,
    pending: MutableState<WorkshopPendingRequest?>,
    value: WorkshopPart
) {
    // The draft is set first and the three flags are cleared after it, so the editor opens on the
    // chosen part with no error text, reload request or pending request left from the last row.
    partDraft.value = value
    editorError.value = null
    needsReload.value = false
    pending.value = null
}

private fun onStockPartSelected(
    stockDraft: MutableState<WorkshopPart?>,
    editorError: MutableState<String?>,
    needsReload: MutableState<Boolean>,
    pending: MutableState<WorkshopPendingRequest?>,
    stockOrders: MutableState<List<WorkshopOrder>>,
    stockOrderCount: MutableIntState,
    stockOrderTruncated: MutableState<Boolean>,
    scope: CoroutineScope,
    stockOrderSequence: MutableLongState,
    stockOrderLoading: MutableState<Boolean>,
    stockOrderError: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    value: WorkshopPart
) {
    stockDraft.value = value
    editorError.value = null
    needsReload.value = false
    pending.value = null
    // The old part's orders, count and truncation flag are cleared before the search, so the
    // previous part's list is not shown while the new search runs.
    stockOrders.value = emptyList()
    stockOrderCount.intValue = 0
    stockOrderTruncated.value = false
    // The search gets stockDraft, which already holds value, and the same list, count and
    // truncation holders just cleared, so its results land in the state this handler reset.
    searchStockOrders(
        scope, stockDraft, stockOrderSequence, stockOrderLoading, stockOrderError,
        api, token, companyId, stockOrders, stockOrderCount, stockOrderTruncated, ""
    )
}

/**
 * This does the same reset as onPartSelected but for orders. The stock order list is left
 * untouched.
 */
private fun onOrderSelected(
    orderDraft: MutableState<WorkshopOrder?>,
    editorError: MutableState<String?>,
    needsReload: MutableState<Boolean>,
    pending: MutableState<WorkshopPendingRequest?>,
    value: WorkshopOrder
) {
    orderDraft.value = value
    editorError.value = null
    needsReload.value = false
    pending.value = null
}

/**
 * Arguments go to commit by position, and several share a type: saving, needsReload and stale are
 * all MutableState<Boolean>, and partDraft and stockDraft are both MutableState<WorkshopPart?>. A
 * swapped pair would still compile, so keep this order in step with commit's parameters.
 */
private fun onPartSave(
    companyId: Long,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    stale: MutableState<Boolean>,
    journalError: MutableState<String?>,
    pending: MutableState<WorkshopPendingRequest?>,
    onBusyChanged: (Boolean) -> Unit,
    editorError: MutableState<String?>,
    journal: WorkshopRequestJournal,
    accountId: Long,
    api: DecaApiClient,
    token: String,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    notice: MutableState<String?>,
    appliedQuery: MutableState<String>,
    requestSequence: MutableLongState,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WorkshopSnapshot?>,
    value: WorkshopPart
) {
    commit(
        companyId, scope, saving, needsReload, stale, journalError, pending, onBusyChanged,
        editorError, journal, accountId, api, token, partDraft, orderDraft, stockDraft, notice,
        appliedQuery, requestSequence, loading, snapshot, "save_part", workshopPartPayload(value)
    )
}

/**
 * This matches onPartSave except for "save_order" and workshopOrderPayload. All three drafts still
 * reach commit, whichever one is being saved.
 */
private fun onOrderSave(
    companyId: Long,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    stale: MutableState<Boolean>,
    journalError: MutableState<String?>,
    pending: MutableState<WorkshopPendingRequest?>,
    onBusyChanged: (Boolean) -> Unit,
    editorError: MutableState<String?>,
    journal: WorkshopRequestJournal,
    accountId: Long,
    api: DecaApiClient,
    token: String,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    notice: MutableState<String?>,
    appliedQuery: MutableState<String>,
    requestSequence: MutableLongState,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WorkshopSnapshot?>,
    value: WorkshopOrder
) {
    commit(
        companyId, scope, saving, needsReload, stale, journalError, pending, onBusyChanged,
        editorError, journal, accountId, api, token, partDraft, orderDraft, stockDraft, notice,
        appliedQuery, requestSequence, loading, snapshot, "save_order", workshopOrderPayload(value)
    )
}

/**
 * Only part.id goes into the payload. Quantity, order id and reason pass through unchecked here.
 * For example, part id 12, quantity 3, order id 40 and reason "repair" become
 * workshopMovementPayload(12, 3, 40, "repair") under "move_stock".
 */
private fun onStockMove(
    part: WorkshopPart,
    companyId: Long,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    stale: MutableState<Boolean>,
    journalError: MutableState<String?>,
    pending: MutableState<WorkshopPendingRequest?>,
    onBusyChanged: (Boolean) -> Unit,
    editorError: MutableState<String?>,
    journal: WorkshopRequestJournal,
    accountId: Long,
    api: DecaApiClient,
    token: String,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    notice: MutableState<String?>,
    appliedQuery: MutableState<String>,
    requestSequence: MutableLongState,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WorkshopSnapshot?>,
    movementQuantity: Int,
    movementOrderId: Long,
    movementReason: String
) {
    // commit gets the same saving flag, busy callback and journal as the two saves, so a stock
    // move follows the same commit path.
    commit(
        companyId, scope, saving, needsReload, stale, journalError, pending, onBusyChanged,
        editorError, journal, accountId, api, token, partDraft, orderDraft, stockDraft, notice,
        appliedQuery, requestSequence, loading, snapshot, "move_stock",
        workshopMovementPayload(part.id, movementQuantity, movementOrderId, movementReason)
    )
}

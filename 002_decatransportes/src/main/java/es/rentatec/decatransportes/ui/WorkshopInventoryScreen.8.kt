/*
 * Fetches a company's workshop snapshot of parts and orders off the main thread and publishes it
 * into caller-owned Compose state, and closes the workshop editor. A shared request counter makes
 * only the newest load write results, errors or the loading flag. With rebase, open part, order
 * and stock drafts are swapped for their fresh server copies and flagged when they no longer
 * appear. The dismiss function clears every editor holder that the loader touches, but only when
 * no save is running.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadWorkshopInventory(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    search: String,
    requestSequence: MutableLongState,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WorkshopSnapshot?>,
    appliedQuery: MutableState<String>,
    stale: MutableState<Boolean>,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    needsReload: MutableState<Boolean>,
    editorError: MutableState<String?>,
    notice: MutableState<String?>,
    rebase: Boolean = false,
) {
    // Each call takes a new ticket before the request starts. If call A gets 5 and call B then
    // gets 6, A's late response sees 5 != 6 and is dropped.
    requestSequence.longValue = requestSequence.longValue + 1
    val sequence = requestSequence.longValue
    loading.value = true
    try {
        val loaded = withContext(Dispatchers.IO) { api.workshop(token, companyId, search) }
        // Responses superseded by a newer request are ignored.
        if (sequence == requestSequence.longValue) {
            snapshot.value = loaded
            appliedQuery.value = search
            stale.value = false
            // Drafts with id <= 0 count as unsaved new records, so they are neither replaced nor
            // invalidated. The stock draft has no such id check.
            if (rebase) {
                val draft = partDraft.value
                if (draft != null && draft.id > 0L) {
                    val match = loaded.parts.firstOrNull { it.id == draft.id }
                    if (match != null) partDraft.value = match
                }
                val order = orderDraft.value
                if (order != null && order.id > 0L) {
                    val match = loaded.orders.firstOrNull { it.id == order.id }
                    if (match != null) orderDraft.value = match
                }
                val stock = stockDraft.value
                if (stock != null) {
                    val match = loaded.parts.firstOrNull { it.id == stock.id }
                    if (match != null) stockDraft.value = match
                }
                val draftPart = partDraft.value
                // A draft whose id was not matched above keeps its old value and makes its flag
                // false here. For example, a search that filters the record out gives "not in this
                // query".
                val validPart = draftPart == null || draftPart.id <= 0L || loaded.parts.any { it.id == draftPart.id }
                val draftOrder = orderDraft.value
                val validOrder = draftOrder == null || draftOrder.id <= 0L || loaded.orders.any { it.id == draftOrder.id }
                val draftStock = stockDraft.value
                val validStock = draftStock == null || loaded.parts.any { it.id == draftStock.id }
                val available = validPart && validOrder && validStock
                // True when any open draft has vanished from the loaded results, telling the
                // editor a fresh search is required.
                needsReload.value = !available
                editorError.value = if (available) {
                    "Servidor actualizado. Revisa el borrador y los datos actuales antes de volver a guardar."
                } else {
                    "El registro no aparece en esta consulta. Cierra el borrador y búscalo de nuevo antes de guardar."
                }
            } else {
                notice.value = null
            }
        }
    } catch (error: Throwable) {
        if (sequence == requestSequence.longValue) {
            // On 404 or 503 the server lacks the workshop feature, and a specific notice is shown.
            // Any other failure shows its message or a fallback. The snapshot is left untouched,
            // so earlier data stays visible.
            notice.value = if (error is DecaApiException && error.status in setOf(404, 503)) {
                "Repuestos y órdenes requieren instalar la actualización de taller en el servidor. Mantenimientos continúa disponible."
            } else {
                error.message ?: "No se pudo consultar el taller. Conservamos los datos anteriores."
            }
            if (rebase) editorError.value = notice.value
        }
    } finally {
        // A superseded call leaves loading set, because the newer call still owns it.
        if (sequence == requestSequence.longValue) loading.value = false
    }
}

private fun dismissWorkshopEditor(
    saving: MutableState<Boolean>,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    editorError: MutableState<String?>,
    needsReload: MutableState<Boolean>,
) {
    // Nothing is cleared while saving is true, so a save in flight keeps its draft and error
    // state.
    if (!saving.value) {
        partDraft.value = null
        orderDraft.value = null
        stockDraft.value = null
        editorError.value = null
        needsReload.value = false
    }
}

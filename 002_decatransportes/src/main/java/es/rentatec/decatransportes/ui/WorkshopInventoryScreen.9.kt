/*
 * Runs an order search for the part held in the stock draft and writes the order list, total
 * count, truncation flag, loading flag and error text into Compose state shared with the screen.
 * The API call runs on the IO dispatcher, and results are written back in the launching scope's
 * context.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the orders for the part being edited. Each search bumps the sequence so that
// results or errors from an older search, or for another part, are dropped.
private fun searchStockOrders(
    scope: CoroutineScope,
    stockDraft: MutableState<WorkshopPart?>,
    stockOrderSequence: MutableLongState,
    stockOrderLoading: MutableState<Boolean>,
    stockOrderError: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    stockOrders: MutableState<List<WorkshopOrder>>,
    stockOrderCount: MutableIntState,
    stockOrderTruncated: MutableState<Boolean>,
    search: String,
) {
    // Without a draft part nothing is launched, and the sequence is left unchanged.
    val partId = stockDraft.value?.id ?: return
    stockOrderSequence.longValue = stockOrderSequence.longValue + 1L
    // This is captured at call time. If a later call raises the sequence from 4 to 5, every write
    // from this run becomes a no-op.
    val sequence = stockOrderSequence.longValue
    scope.launch {
        stockOrderLoading.value = true
        stockOrderError.value = null
        try {
            val result = withContext(Dispatchers.IO) {
                api.getWorkshop(token, companyId, search)
            }
            if (stockDraft.value?.id == partId && sequence == stockOrderSequence.longValue) {
                stockOrders.value = result.orders
                stockOrderCount.intValue = result.orderCount
                // The list counts as truncated when the server reports more orders than it
                // returned, such as 120 against 50 rows.
                stockOrderTruncated.value = result.orderCount > result.orders.size
            }
        } catch (failure: Throwable) {
            if (stockDraft.value?.id == partId && sequence == stockOrderSequence.longValue) {
                stockOrderError.value = failure.message
                    ?: "No se pudieron consultar las \u00f3rdenes. Reintenta la b\u00fasqueda."
            }
        } finally {
            // Only the sequence is checked here, so a part change with no newer search still
            // clears the loading flag.
            if (sequence == stockOrderSequence.longValue) {
                stockOrderLoading.value = false
            }
        }
    }
}

/*
 * Sends a workshop change and then refreshes the overview, using Compose state that callers own
 * and share. commit stores the request as pending and sends it through the journal on the IO
 * dispatcher. On success it clears the drafts and reloads. On failure it asks the journal whether
 * the request is still unsent. A label composable and list keys for parts, movements and orders
 * follow.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.model.WorkshopMovement
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot
import es.rentatec.decatransportes.util.WorkshopRequestJournal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Saves a workshop change. An already pending request is reused, so a retry sends the same change again.
private fun commit(
    accountId: Long,
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    action: String,
    payload: JSONObject,
    journal: WorkshopRequestJournal,
    requestSequence: androidx.compose.runtime.MutableLongState,
    saving: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    pending: MutableState<WorkshopPendingRequest?>,
    journalError: MutableState<String?>,
    stale: MutableState<Boolean>,
    partDraft: MutableState<WorkshopPart?>,
    orderDraft: MutableState<WorkshopOrder?>,
    stockDraft: MutableState<WorkshopPart?>,
    snapshot: MutableState<WorkshopSnapshot?>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    editorError: MutableState<String?>,
    appliedQuery: MutableState<String>,
    onBusyChanged: (Boolean) -> Unit
) {
    // Later changes are refused while a send is running, a reload is needed, the data is stale or
    // the journal could not be checked. This stops overlapping sends and stops edits made on
    // outdated data.
    if (saving.value || needsReload.value || stale.value || journalError.value != null) return
    // The request is stored before the coroutine starts, so it survives a failure. When a request
    // is already pending, the action and payload passed in are not used.
    val request = pending.value ?: WorkshopPendingRequest(companyId, action, payload).also {
        pending.value = it
    }
    scope.launch {
        saving.value = true
        onBusyChanged(true)
        editorError.value = null
        try {
            withContext(Dispatchers.IO) {
                sendPendingRequest(accountId, request, api, token, companyId, journal)
            }
            pending.value = null
            partDraft.value = null
            orderDraft.value = null
            stockDraft.value = null
            // Stale is set before the reload. The check after load then shows whether the reload
            // cleared it.
            stale.value = true
            notice.value = "Guardado confirmado por el servidor. Recargando…"
            load(requestSequence, loading, api, token, companyId, snapshot, appliedQuery, stale, partDraft,
                orderDraft, stockDraft, needsReload, editorError, notice, appliedQuery.value)
            if (stale.value) {
                notice.value = "Guardado confirmado. No se pudo recargar; pulsa Actualizar antes de hacer otro cambio."
            }
        } catch (e: Throwable) {
            // The message is set before a cancellation is rethrown, so a cancelled save still
            // shows an error.
            editorError.value = e.message ?: "No se pudo confirmar el envío. Reintenta la misma operación; no se duplicará."
            if (e is CancellationException) throw e
            // Checks the journal for a request that is still unsent.
            runCatching {
                withContext(Dispatchers.IO) {
                    checkPendingRequest(accountId, companyId, journal)
                }
            }.onSuccess { remaining ->
                pending.value = remaining
                // Reload flags are only changed when the journal holds no remaining request. For
                // example, status 409 sets needsReload and stale, and any other error sets
                // needsReload to false.
                if (remaining == null) {
                    needsReload.value = (e as? DecaApiException)?.status == 409
                    if (needsReload.value) stale.value = true
                }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                // A non-null journalError blocks every later commit through the guard at the top.
                journalError.value = "No se pudo revisar el envío pendiente. Contacta con soporte antes de hacer otro cambio de taller."
            }
        } finally {
            // Saving and busy are reset even on failure or cancellation.
            saving.value = false
            onBusyChanged(false)
        }
    }
}

@Composable
private fun RowScope.AddButtonLabel(section: WorkshopSection) {
    // PARTS shows "+ Repuesto", and every other section shows "+ Orden".
    Text(if (section == WorkshopSection.PARTS) "+ Repuesto" else "+ Orden", fontSize = 12.sp)
}

// Keys for the overview list items.
private val WorkshopPart.displayKey get() = id

/**
 * The prefix keeps movement keys apart from the bare id keys used for parts and orders.
 */
private val WorkshopMovement.displayKey get() = "movement-$id"

private val WorkshopOrder.displayKey get() = id

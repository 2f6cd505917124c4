package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import java.time.YearMonth
import java.util.concurrent.CancellationException
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sends an allowance change and reloads the company view. A new concept is kept in the pending
// store until the server has accepted it, so an interrupted send can be resolved later.
private fun allowancesCompanyUpdate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingStore: Preferences?,
    pendingKey: String,
    error: MutableState<String>,
    notice: MutableState<String>,
    pendingConcept: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<YearMonth>,
    selectedDriverId: MutableState<Long>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceSnapshot?>,
    loadedMonth: MutableState<YearMonth?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
    payload: JSONObject,
    success: String,
) {
    // Set before launching, so a second tap is dropped before the coroutine starts.
    if (busy.value) return
    busy.value = true
    scope.launch {
        error.value = ""
        notice.value = ""
        try {
            // optLong gives 0 when "id" is absent, so a missing id also counts as a new concept.
            val createConcept = payload.optString("action") == "save_concept" && payload.optLong("id") <= 0L
            val depositStore = pendingStore
            if (createConcept && depositStore == null) throw IllegalStateException("No se puede proteger el envío en este equipo. Vuelve a intentarlo más tarde.")
            val currentPending = pendingConcept.value
            // Only one new concept may be pending at a time. Resending the identical payload is
            // allowed, so an interrupted send can be retried without storing a second copy.
            if (createConcept && currentPending.isNotEmpty() && currentPending != payload.toString()) throw IllegalStateException("Primero resuelve el envío pendiente.")
            if (createConcept && currentPending.isEmpty()) {
                // Stored and flushed before sending, so the concept survives a crash or kill
                // during the send.
                depositStore!!.put(pendingKey, payload.toString())
                depositStore.flush()
                pendingConcept.value = payload.toString()
            }
            withContext(Dispatchers.IO) { sendAllowanceUpdate(api, token, companyId, payload) }
            if (createConcept) {
                // Cleared only after the send returns; if it throws, the stored concept stays for
                // later resolution.
                depositStore!!.remove(pendingKey)
                depositStore.flush()
                pendingConcept.value = ""
            }
            try {
                allowancesCompanyScreenLoadCurrent(month, selectedDriverId, serviceOffset, api, token, companyId, snapshot, loadedMonth, loadedDriverId, loadedOffset)
                notice.value = success
            } catch (err: CancellationException) { throw err } catch (err: Exception) {
                snapshot.value = null
                error.value = "La operación se ha enviado, pero no se ha podido actualizar la pantalla. Pulsa Actualizar para comprobar su estado."
            }
        } catch (err: CancellationException) { throw err } catch (err: Exception) {
            if (payload.optString("action") == "correct") {
                snapshot.value = null
                loadedMonth.value = null
            }
            error.value = (err.message ?: "No se pudo confirmar la operación.") + " Actualiza antes de volver a intentarlo."
        } finally { busy.value = false }
    }
}

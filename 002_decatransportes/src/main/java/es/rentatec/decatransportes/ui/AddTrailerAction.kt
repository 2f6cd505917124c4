/*
 * Adds a trailer for the company through the API on the IO dispatcher, with busy, message, error
 * and reload-key state handled by helper calls around the request.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addTrailerAction(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    notes: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            api.addTrailer(token, company.companyId, plate, type, notes)
        }
    }.onSuccess {
        showMessage(message, error, it.message, false)
        // Only success bumps the reload key, so 3 becomes 4; a failure leaves it as it was.
        setReloadKey(reloadKey, reloadKey.intValue + 1)
    }.onFailure { showMessage(message, error, it.message ?: "No se pudo añadir el remolque.", true) }
    // Reached after either outcome, because runCatching turns a thrown exception into a failed
    // result instead of rethrowing it.
    setBusy(busy, false)
}

/*
 * Flips a trailer's active flag through the API off the main thread and reports the outcome
 * through shared Compose state. Busy is raised before the call and lowered after both outcomes.
 * Success shows the server's message and bumps the reload key, while failure shows the error text
 * or a Spanish fallback.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleTrailer(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    jwtToken: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    dataReloadKey: MutableIntState
) {
    busy.value = true
    runCatching {
        // The network call runs on the IO dispatcher, and runCatching routes any thrown exception
        // to the failure branch.
        withContext(Dispatchers.IO) {
            toggleTrailerActive(api, jwtToken, company, trailer)
        }
    }.onSuccess { result ->
        message.showMessage(messageIsError, result.message)
        // Bumped only on success, so a failed toggle leaves the reload key unchanged.
        dataReloadKey.intValue++
    }.onFailure { err ->
        message.showMessage(messageIsError, err.message ?: "No se pudo cambiar el remolque.", isError = true)
    }
    busy.value = false
}

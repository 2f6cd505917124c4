/*
 * Sends a trailer's edited plate, type and notes to the API on the IO dispatcher, with the same
 * busy and message handling as the toggle flow. Busy is raised first and lowered after either
 * outcome. The result's message, or the error text with a Spanish fallback, is written to the
 * shared message state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateTrailer(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    jwtToken: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer,
    plate: String,
    type: String,
    notes: String,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    dataReloadKey: MutableIntState
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            updateTrailerAction(api, jwtToken, company, trailer, plate, type, notes)
        }
    }.onSuccess { result ->
        message.showMessage(messageIsError, result.message)
        // Only a successful update increments the reload key; a failure leaves it as it was.
        dataReloadKey.intValue++
    }.onFailure { err ->
        message.showMessage(messageIsError, err.message ?: "No se pudo actualizar el remolque.", isError = true)
    }
    busy.value = false
}

/*
 * Adds a trailer for the chosen company through the API on the IO dispatcher. It sets the shared
 * busy flag around the call, reports the result or failure text through the message and error
 * states, and bumps a reload counter only on success.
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
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            api.addTrailer(token, company.companyId, plate, type, notes)
        }
    }.onSuccess { result ->
        showMessage(message, error, result.message)
        // Each successful add raises the key by one, for example from 3 to 4, so anything reading
        // reloadKey sees a changed value.
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure { failure ->
        showMessage(message, error, failure.message ?: "No se pudo añadir el remolque.", true)
    }
    busy.value = false
}

/*
 * Updates an existing trailer's plate, type and notes for a company. One overload is a bare
 * suspend call that hands the API's TruckActionResult back to its caller. The other runs the call
 * on the IO dispatcher and reports the outcome through shared Compose state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unlike the overload below, this one neither switches dispatcher nor catches errors, so the
 * caller picks the context and handles any exception.
 */
suspend fun updateTrailerAction(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer,
    plate: String,
    type: String,
    notes: String
): TruckActionResult<TruckTrailer> = api.updateTrailer(token, company.companyId, trailer.id, plate, type, notes)

suspend fun updateTrailerAction(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer,
    plate: String,
    type: String,
    notes: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    // runCatching holds any thrown error, so busy.value = false below runs after success and
    // failure alike.
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            api.updateTrailer(token, company.companyId, trailer.id, plate, type, notes)
        }
    }.onSuccess {
        showMessage(message, error, it.message, false)
        // Only the success branch bumps the key, so a failed update leaves reloadKey unchanged.
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure { showMessage(message, error, it.message ?: "No se pudo actualizar el remolque.", true) }
    busy.value = false
}

/*
 * Updates a trailer's plate, type and notes through the API on the IO dispatcher, following the
 * same busy, message and reload-key steps as the add action.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            // Only the trailer's id is read here; the plate, type and notes sent are the new
            // values passed in.
            api.updateTrailer(token, company.companyId, trailer.id, plate, type, notes)
        }
    }.onSuccess {
        showMessage(message, error, it.message, false)
        // The response's message is shown without the error flag, and the reload key goes up by
        // one.
        setReloadKey(reloadKey, reloadKey.intValue + 1)
    }.onFailure { showMessage(message, error, it.message ?: "No se pudo actualizar el remolque.", true) }
    setBusy(busy, false)
}

/*
 * Runs the add-vehicle request off the main thread while busy is set, then reports the outcome
 * through the shared message and error states; a call that completes also bumps reloadKey so
 * anything reading it can refetch.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addVehicleCoroutine(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    auth: String,
    notes: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            addVehicleCall(api, token, company, plate, type, auth, notes)
        }
    }
        .onSuccess {
            showMessage(message, error, it.message)
            reloadKey.intValue += 1
        }
        .onFailure {
            // runCatching also traps coroutine cancellation, so this rethrows it after clearing
            // busy rather than showing it as an add failure.
            if (it is CancellationException) {
                busy.value = false
                throw it
            }
            showMessage(message, error, it.message ?: "No se pudo añadir el vehículo.", true)
        }
    busy.value = false
}

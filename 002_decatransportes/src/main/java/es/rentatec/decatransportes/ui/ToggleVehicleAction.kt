/*
 * Launches a coroutine that flips a vehicle's active flag through the API on the IO dispatcher. It
 * holds the shared busy state during the call, reports the outcome through showMessage, and bumps
 * reloadKey after success.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun CoroutineScope.toggleVehicle(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    vehicle: TruckVehicle,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    launch {
        busy.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                // Sends the negation of the current flag, so an active vehicle is deactivated and
                // an inactive one is activated.
                api.setVehicleActive(token, company.companyId, vehicle.id, !vehicle.active)
            }
        }.onSuccess { result ->
            showMessage(message, messageIsError, result.message)
            reloadKey.intValue += 1
        }.onFailure { error ->
            showMessage(message, messageIsError, error.message ?: "No se pudo cambiar el vehículo.", isError = true)
        }
        // Busy is cleared after either outcome, because runCatching catches the failure instead of
        // letting it escape.
        busy.value = false
    }
}

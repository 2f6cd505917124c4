/*
 * Launches a coroutine that sends the edited plate, type, authorized driver and notes for one
 * vehicle through the API on the IO dispatcher, holding the shared busy state during the call.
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

internal fun CoroutineScope.updateVehicle(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    vehicle: TruckVehicle,
    plate: String,
    type: String,
    authorizedDriver: String,
    notes: String,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    launch {
        busy.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                // Only the id is taken from vehicle; every edited field comes from the separate
                // parameters.
                api.updateVehicle(token, company.companyId, vehicle.id, plate, type, authorizedDriver, notes)
            }
        }.onSuccess { result ->
            showMessage(message, messageIsError, result.message)
            // Incrementing reloadKey only on success gives observers of that counter a new value
            // to react to, while failures leave it unchanged.
            reloadKey.intValue += 1
        }.onFailure { error ->
            showMessage(message, messageIsError, error.message ?: "No se pudo actualizar el vehículo.", isError = true)
        }
        busy.value = false
    }
}

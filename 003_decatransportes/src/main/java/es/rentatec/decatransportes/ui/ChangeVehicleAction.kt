/*
 * Makes a vehicle the company's active one by running MercanciasWorkspaceSetVehicleActive on the
 * IO dispatcher. It handles the busy flag, message, error and reload key the same way the trailer
 * actions do.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changeVehicleAction(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    vehicle: TruckVehicle,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // Any exception from run() inside withContext reaches runCatching and goes to
            // onFailure. A fixed Spanish text is used when the exception carries no message.
            MercanciasWorkspaceSetVehicleActive(api, token, company, vehicle).run()
        }
    }.onSuccess { result ->
        showMessage(message, error, result.message)
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure { failure ->
        showMessage(message, error, failure.message ?: "No se pudo cambiar el vehículo.", true)
    }
    busy.value = false
}

/*
 * Saves edits to an existing vehicle of a company through the API on the IO dispatcher, with busy
 * set for the whole call. On success it shows the server's message and bumps the reload counter;
 * on failure it shows a fallback error text.
 */
package es.rentatec.decatransportes.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MercanciasWorkspaceUpdateVehicle(
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val api: es.rentatec.decatransportes.api.TruckApiClient,
    private val token: String,
    private val company: es.rentatec.decatransportes.model.TruckCompanyAccess,
    private val vehicle: es.rentatec.decatransportes.model.TruckVehicle,
    private val plate: String,
    private val type: String,
    private val auth: String,
    private val notes: String,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<Boolean>,
    private val reloadKey: androidx.compose.runtime.MutableIntState
) {
    suspend fun run() {
        busy.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                api.updateVehicle(token, company.companyId, vehicle.id, plate, type, auth, notes)
            }
        }.onSuccess {
            showMessage(message, error, it.message)
            // Incrementing reloadKey, for example from 0 to 1, signals anything keyed on it to
            // refetch.
            reloadKey.intValue = reloadKey.intValue + 1
        }.onFailure {
            showMessage(message, error, it.message ?: "No se pudo actualizar el vehículo.", true)
        }
        // Reached after either the success or the failure handler has run.
        busy.value = false
    }
}

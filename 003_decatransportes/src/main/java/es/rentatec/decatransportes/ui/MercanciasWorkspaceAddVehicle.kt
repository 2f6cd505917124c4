/*
 * Adds a vehicle to the given company through the API off the main thread, while a shared busy
 * flag is held. On success it shows the server's message and bumps a reload counter. On failure it
 * shows an error text.
 */
package es.rentatec.decatransportes.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MercanciasWorkspaceAddVehicle(
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val api: es.rentatec.decatransportes.api.TruckApiClient,
    private val token: String,
    private val company: es.rentatec.decatransportes.model.TruckCompanyAccess,
    private val plate: String,
    private val type: String,
    private val auth: String,
    private val notes: String,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<Boolean>,
    private val reloadKey: androidx.compose.runtime.MutableIntState
) {
    /**
     * Busy covers the whole call. runCatching turns any thrown error but cancellation into a
     * message; busy is reset on every outcome.
     */
    suspend fun run() {
        busy.value = true
        // On success the server message is shown and reloadKey goes up by one, for example from 3
        // to 4, so anything keyed on it reloads.
        runCatching { withContext(Dispatchers.IO) { api.addVehicle(token, company.companyId, plate, type, auth, notes) } }
            .onSuccess { result -> showMessage(message, error, result.message); reloadKey.intValue = reloadKey.intValue + 1 }
            .onFailure {
                // Busy is cleared here because rethrowing skips the reset at the end of run.
                if (it is CancellationException) { busy.value = false; throw it }
                showMessage(message, error, it.message ?: "No se pudo añadir el vehículo.", true)
            }
        busy.value = false
    }
}

/*
 * Deletes a service on the server, then from the local ops data, under a shared mutex, reporting
 * the outcome through message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun deleteServiceFromDb(
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    company: CompanyAccess,
    id: Long,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    // The busy flag is cleared at the end on both the success and failure paths.
    busy.value = true
    runCatching {
        // Holding saveMutex stops the remote delete and local update from interleaving with other
        // holders of the lock.
        saveMutex.withLock {
            val response = withContext(Dispatchers.IO) {
                deleteServiceCall(api, token, company, id)
            }
            // This runs only after the remote call returns, so a thrown error leaves opsData
            // unchanged.
            opsData.value = PassengerOpsStore.deleteService(company.companyId, opsData.value, id)
            response
        }
    }.onSuccess { response ->
        val message = response.ifBlank { "Servicio eliminado definitivamente." }
        // A blank server reply falls back to the default confirmation text.
        showMessage(messageState, errorState, message)
    }.onFailure { error ->
        showMessage(
            messageState,
            errorState,
            "No se pudo eliminar el servicio de la base de datos: ${error.message ?: "error de conexión"}.",
            true
        )
    }
    busy.value = false
}

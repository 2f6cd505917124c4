/*
 * Deletes a passenger service on the server, removes it from the locally stored operations data
 * and reports the outcome through the shared message and error states. The whole sequence runs
 * under saveMutex, so it does not interleave with other holders of that lock. busy stays true
 * until a success or failure message has been shown.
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

internal suspend fun deleteServiceAndReport(
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    company: CompanyAccess,
    id: Long,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        saveMutex.withLock {
            // The local copy is updated only after this call returns, so a failed server delete
            // leaves opsData untouched.
            val serverMessage = withContext(Dispatchers.IO) {
                deleteServiceResult(api, token, company, id)
            }
            // Drop the deleted service from the locally stored data as well
            opsData.value = PassengerOpsStore.deleteService(
                company.companyId,
                opsData.value,
                id,
            )
            serverMessage
        }
    }.onSuccess { serverMessage ->
        showMessage(
            message = message,
            error = error,
            value = serverMessage.ifBlank { "Servicio eliminado definitivamente." },
        )
    }.onFailure { failure ->
        showMessage(
            message = message,
            error = error,
            value = "No se pudo eliminar el servicio de la base de datos: ${failure.message ?: "error de conexión"}.",
            isError = true,
        )
    }
    // This line runs after either outcome, because runCatching absorbs the exception.
    busy.value = false
}

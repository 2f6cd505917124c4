/*
 * Deletes one service on the server, then removes it from the locally held operations data and
 * reports the outcome through shared Compose state. The busy flag covers the whole run, and the
 * save mutex serialises this delete with other code holding that lock.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private class DeleteServiceAction(
    private val busy: MutableState<Boolean>,
    private val saveMutex: Mutex,
    private val company: CompanyAccess,
    private val id: Long,
    private val api: DecaApiClient,
    private val token: String,
    private val opsData: MutableState<PassengerOpsData>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
) {
    suspend fun run(scope: CoroutineScope) {
        busy.value = true
        val result = runCatching {
            // The local data is updated only after the server call returns without throwing, so a
            // failed request leaves opsData unchanged.
            saveMutex.withLock {
                // The network call runs on the IO dispatcher while the mutex stays held.
                val serverMessage = withContext(Dispatchers.IO) {
                    api.deleteService(token, company.companyId, id)
                }
                opsData.value = PassengerOpsStore.deleteService(company.companyId, opsData.value, id)
                serverMessage
            }
        }
        // A blank server reply falls back to a fixed confirmation, and a failure without a message
        // reports a connection error.
        result.onSuccess { serverMessage ->
            showMessage(
                message,
                error,
                serverMessage.ifBlank { "Servicio eliminado definitivamente." },
            )
        }.onFailure { e ->
            showMessage(
                message,
                error,
                "No se pudo eliminar el servicio de la base de datos: ${e.message ?: "error de conexión"}.",
                true,
            )
        }
        // Cleared after either branch has shown its message.
        busy.value = false
    }
}

/*
 * Deletes the given passenger services one by one through the API and mirrors each successful
 * deletion into the shared ops data. Each server call holds saveMutex and runs on the IO
 * dispatcher. The outcome goes to the caller's message and error state. busy stays true from the
 * start until after the message is shown.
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

internal suspend fun deleteSelectedServices(
    ids: List<Long>,
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    var deleted = 0
    var failureMessage: String? = null
    // Stops at the first failed deletion; the rest of the ids are left untouched.
    for (id in ids.distinct()) {
        val result = runCatching {
            saveMutex.withLock {
                withContext(Dispatchers.IO) { deleteServiceResult(api, token, company, id) }
            }
        }
        if (result.isSuccess) {
            // Local data changes only after the server call succeeds, so it drops exactly the
            // deleted services.
            opsData.value = PassengerOpsStore.deleteService(company.companyId, opsData.value, id)
            deleted += 1
        } else {
            // Falls back to a fixed text when the exception has no message.
            failureMessage = result.exceptionOrNull()?.message ?: "error de conexión"
            break
        }
    }
    if (failureMessage == null) {
        showMessage(message, error, "Circuito eliminado definitivamente de Servicios (${deleted} trayectos). Los DeCA históricos se conservan.")
    } else {
        // Ids [1, 2, 3] failing on 3 report "2 de 3".
        showMessage(message, error, "Se eliminaron ${deleted} de ${ids.distinct().size} trayectos. No se pudo completar el borrado: ${failureMessage}.", isError = true)
    }
    busy.value = false
}

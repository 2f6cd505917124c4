/*
 * Deletes a batch of services on the server one at a time, and mirrors each success into the local
 * passenger-ops state. Each remote call runs on the IO dispatcher while holding saveMutex, so it
 * never overlaps other work that holds the same lock.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun deleteServicesJob(
    ids: List<Long>,
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    busy.value = true
    var deleted = 0
    var failed: String? = null
    // Duplicate ids are dropped, so [5, 5, 7] makes two calls.
    for (id in ids.distinct()) {
        val outcome = runCatching {
            saveMutex.withLock {
                withContext(Dispatchers.IO) { deleteRemote(api, token, company, id) }
            }
        }
        if (outcome.isSuccess) {
            // The local copy changes only after the remote delete succeeds.
            opsData.value = PassengerOpsStore.deleteService(company.companyId, opsData.value, id)
            deleted += 1
        } else {
            // Stop at the first failed deletion.
            failed = outcome.exceptionOrNull()?.message ?: "error de conexión"
            break
        }
    }
    if (failed == null) {
        showMessage(messageState, errorState, "Circuito eliminado definitivamente de Servicios (${deleted} trayectos). Los DeCA históricos se conservan.")
    } else {
        // With three distinct ids and the second failing, this reports 1 of 3.
        showMessage(messageState, errorState, "Se eliminaron ${deleted} de ${ids.distinct().size} trayectos. No se pudo completar el borrado: ${failed}.", isError = true)
    }
    busy.value = false
}

/*
 * Deletes a list of circuit legs on the server one at a time and reports the result through the
 * shared message and error state. Each successful server delete is mirrored into the local
 * passenger ops data, and the first failure stops the loop. Server calls run under the shared save
 * mutex on the IO dispatcher, and the busy flag is set for the whole run.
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

private suspend fun deleteCircuits(
    ids: List<Long>,
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    var deleted = 0
    var failed: String? = null
    // Duplicate ids are dropped, so each leg is deleted and counted once; for example, [5, 5, 7]
    // makes two attempts.
    for (id in ids.distinct()) {
        val result = runCatching {
            saveMutex.withLock {
                withContext(Dispatchers.IO) {
                    deleteCircuitOnServer(api, token, company, id)
                }
            }
        }
        if (result.isSuccess) {
            // Local data changes only after the server call succeeds, so the store keeps any leg
            // the server did not delete.
            opsData.value = PassengerOpsStore.deleteService(company.companyId, opsData.value, id)
            deleted += 1
            continue
        }
        // Stop at the first failed deletion
        failed = result.exceptionOrNull()?.message ?: "error de conexión"
        break
    }
    if (failed == null) {
        showMessage(
            message,
            error,
            "Circuito eliminado definitivamente de Servicios (${deleted} trayectos). Los DeCA históricos se conservan.",
        )
    } else {
        // With three distinct ids and a failure on the second, this reports 1 of 3.
        showMessage(
            message,
            error,
            "Se eliminaron ${deleted} de ${ids.distinct().size} trayectos. No se pudo completar el borrado: ${failed}.",
            true,
        )
    }
    busy.value = false
}

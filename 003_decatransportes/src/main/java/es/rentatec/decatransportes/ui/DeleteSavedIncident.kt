/*
 * Deletes an incident on the server, then removes it from the locally stored operations data. The
 * busy flag is raised before the call and cleared after either outcome, and the local store
 * changes only if the server call succeeds.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSavedIncident(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    incident: PassengerIncident,
    targetId: Long,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String?>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // The server is addressed by the incident's serverId, while the local store below uses
            // targetId, so the two ids can differ.
            api.deleteIncident(token, company.companyId, incident.serverId)
        }
    }.onSuccess {
        opsData.value = PassengerOpsStore.deleteIncident(company.companyId, opsData.value, targetId)
        showMessage(message, error, "Incidencia eliminada.")
    }.onFailure { throwable ->
        showMessage(message, error, throwable.message ?: "No se pudo eliminar la incidencia.", true)
    }
    busy.value = false
}

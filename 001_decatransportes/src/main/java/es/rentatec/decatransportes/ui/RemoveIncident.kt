/*
 * Deletes a passenger incident on the server and removes it from the local ops data only after the
 * server call succeeds, holding busy true throughout and reporting the outcome through the shared
 * message and error states.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeIncident(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    incident: PassengerIncident,
    id: Long,
    opsData: androidx.compose.runtime.MutableState<PassengerOpsData>,
    message: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // The server call identifies the incident by its serverId, while the local removal
            // uses the separate id argument.
            api.deleteIncident(token, company.companyId, incident.serverId)
        }
    }.onSuccess {
        opsData.value = PassengerOpsStore.deleteIncident(company.companyId, opsData.value, id)
        message.value = "Incidencia eliminada."
        error.value = false
    }.onFailure { exception ->
        message.value = exception.message ?: "No se pudo eliminar la incidencia."
        error.value = true
    }
    busy.value = false
}

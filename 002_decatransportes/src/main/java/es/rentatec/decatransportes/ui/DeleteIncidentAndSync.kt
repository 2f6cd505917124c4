/*
 * Deletes an incident on the server using the IO dispatcher. Only if that call returns without
 * throwing does it remove the incident from the stored passenger operations data and report
 * success. A failure leaves the local data unchanged and shows the error text.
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

internal suspend fun deleteIncidentAndSync(
    incident: PassengerIncident,
    id: Long,
    busyState: MutableState<Boolean>,
    opsDataState: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    busyState.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            api.deleteIncident(token, company.companyId, incident.serverId)
        }
    }.onSuccess {
        // The server call used serverId, but the local row is matched by the separate id argument,
        // so both must point to the same incident.
        opsDataState.value = PassengerOpsStore.deleteIncident(company.companyId, opsDataState.value, id)
        showMessage(messageState, errorState, "Incidencia eliminada.")
    }.onFailure { error ->
        showMessage(messageState, errorState, error.message ?: "No se pudo eliminar la incidencia.", true)
    }
    // Reached on both paths because runCatching absorbs the failure.
    busyState.value = false
}

/*
 * Fills missing incident details from its service and the driver list, then sends the incident to
 * the server on the IO dispatcher. On success, the server's copy is merged into the stored
 * passenger operations data. On failure, the enriched incident is kept in incidentRetrySeedState.
 * The busy flag is cleared either way.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveIncidentAndSync(
    incident: PassengerIncident,
    busyState: MutableState<Boolean>,
    opsDataState: MutableState<PassengerOpsData>,
    driversState: MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    incidentRetrySeedState: MutableState<PassengerIncident?>,
) {
    busyState.value = true
    val services = opsDataState.value.services
    // With no service matching serviceId, service is null and every fallback below becomes blank
    // or 0L.
    val service = services.find { it.id == incident.serviceId }
    // Each field keeps the incident's own value when it is non-blank or above zero. Otherwise it
    // falls back to the service's value, then to empty or 0L. For example, a driverMembershipId of
    // 0 with a service holding 7 becomes 7.
    val enrichedIncident = incident.copy(
        vehiclePlate = incident.vehiclePlate.ifBlank { service?.vehiclePlate.orEmpty() },
        driverMembershipId = incident.driverMembershipId.takeIf { it > 0L } ?: service?.driverMembershipId ?: 0L,
        decaDocumentId = incident.decaDocumentId.takeIf { it > 0L } ?: service?.decaDocumentId ?: 0L,
        driverName = driversState.value.find { driver -> driver.membershipId == incident.driverMembershipId }?.driverName
            ?: incident.driverName.ifBlank { service?.driverName.orEmpty() }
    )
    runCatching {
        withContext(Dispatchers.IO) {
            saveRemoteIncident(enrichedIncident, api, token, company)
        }
    }.onSuccess { saved ->
        // A local-only incident is removed before the server copy is merged in.
        val cleaned = if (incident.serverId > 0L || incident.id == 0L) {
            opsDataState.value
        } else {
            opsDataState.value.copy(incidents = opsDataState.value.incidents.filterNot { it.id == incident.id })
        }
        opsDataState.value = PassengerOpsStore.mergeRemoteIncidents(company.companyId, cleaned, listOf(saved), false)
        showMessage(messageState, errorState, "Incidencia guardada y sincronizada con los conductores.")
    }.onFailure { error ->
        incidentRetrySeedState.value = enrichedIncident
        showMessage(
            messageState,
            errorState,
            error.message ?: "No se pudo sincronizar la incidencia. Revisa la conexión y vuelve a guardar.",
            true
        )
    }
    busyState.value = false
}

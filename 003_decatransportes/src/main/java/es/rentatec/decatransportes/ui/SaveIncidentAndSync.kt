/*
 * Fills gaps in an incident from its matching service and the driver list, posts it to the server
 * and merges the returned copy into the shared operations data. A failure is caught and shown as
 * an error, and the prepared incident is kept in incidentRetrySeed. The busy flag is cleared on
 * both paths.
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
    busy: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    incidentRetrySeed: MutableState<PassengerIncident?>
) {
    busy.value = true
    val currentData = opsData.value
    val service = currentData.services.firstOrNull { it.id == incident.serviceId }
    // A positive id on the incident wins, otherwise the service's id is used, or 0 if no service
    // matches; for example, incident 0 with service 42 gives 42.
    val decaDocumentId = incident.decaDocumentId.takeIf { it > 0L } ?: service?.decaDocumentId ?: 0L
    val driverMembershipId = incident.driverMembershipId.takeIf { it > 0L } ?: service?.driverMembershipId ?: 0L
    val vehiclePlate = incident.vehiclePlate.ifBlank { service?.vehiclePlate.orEmpty() }
    // The name comes first from the driver list entry for the resolved membership id, then from
    // the incident's own name, then from the service.
    val driverName = drivers.value.firstOrNull { it.membershipId == driverMembershipId }?.driverName
        ?: incident.driverName.ifBlank { service?.driverName.orEmpty() }
    val preparedIncident = incident.copy(
        decaDocumentId = decaDocumentId,
        driverMembershipId = driverMembershipId,
        vehiclePlate = vehiclePlate,
        driverName = driverName
    )
    runCatching {
        withContext(Dispatchers.IO) {
            postIncident(preparedIncident, api, token, company)
        }
    }.onSuccess { remoteIncident ->
        // A locally created incident is dropped so the server copy replaces it
        val cleanedData = if (incident.serverId <= 0L && incident.id != 0L) {
            // This reads opsData.value again after the suspend call, so changes made during the
            // request are kept.
            opsData.value.copy(incidents = opsData.value.incidents.filterNot { it.id == incident.id })
        } else {
            opsData.value
        }
        opsData.value = PassengerOpsStore.mergeRemoteIncidents(
            company.companyId,
            cleanedData,
            listOf(remoteIncident),
            false
        )
        showMessage(message, error, "Incidencia guardada y sincronizada con los conductores.")
    }.onFailure { throwable ->
        incidentRetrySeed.value = preparedIncident
        showMessage(
            message,
            error,
            throwable.message ?: "No se pudo sincronizar la incidencia. Revisa la conexión y vuelve a guardar.",
            true
        )
    }
    busy.value = false
}

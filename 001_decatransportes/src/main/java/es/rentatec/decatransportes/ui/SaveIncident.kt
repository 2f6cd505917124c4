/*
 * Saves a passenger incident to the server after filling in its missing document, driver and plate
 * details from the matching service. The server's copy is then merged into the local ops data. On
 * failure, the enriched incident is kept as the retry seed so a later save can resend it, while
 * cancellation clears busy and is rethrown.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveIncident(
    incident: PassengerIncident,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    opsData: androidx.compose.runtime.MutableState<PassengerOpsData>,
    drivers: androidx.compose.runtime.MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
    incidentRetrySeed: androidx.compose.runtime.MutableState<PassengerIncident?>,
) {
    busy.value = true
    val service = opsData.value.services.firstOrNull { it.id == incident.serviceId }
    // A value counts as missing when it is zero or negative: decaDocumentId 0 with a service
    // document of 42 gives 42, and with no matching service gives 0.
    val decaDocumentId = incident.decaDocumentId.takeIf { it > 0L } ?: service?.decaDocumentId ?: 0L
    val driverMembershipId = incident.driverMembershipId.takeIf { it > 0L } ?: service?.driverMembershipId ?: 0L
    val vehiclePlate = incident.vehiclePlate.ifBlank { service?.vehiclePlate.orEmpty() }
    val driver = drivers.value.firstOrNull { it.membershipId == driverMembershipId }
    // A driver found in the list by membership id takes priority over any name already on the
    // incident; the incident's or service's name is used only when no driver matches.
    val driverName = driver?.driverName ?: incident.driverName.ifBlank { service?.driverName.orEmpty() }
    val enriched = incident.copy(
        decaDocumentId = decaDocumentId,
        driverMembershipId = driverMembershipId,
        vehiclePlate = vehiclePlate,
        driverName = driverName,
    )
    runCatching {
        withContext(Dispatchers.IO) {
            saveIncidentRemote(enriched, api, token, company)
        }
    }.onSuccess { savedIncident ->
        // A local-only incident is dropped so the server copy replaces it.
        val withoutDraft = if (incident.serverId <= 0L && incident.id != 0L) {
            opsData.value.copy(incidents = opsData.value.incidents.filterNot { it.id == incident.id })
        } else {
            opsData.value
        }
        opsData.value = PassengerOpsStore.mergeRemoteIncidents(
            company.companyId,
            withoutDraft,
            listOf(savedIncident),
            false,
        )
        message.value = "Incidencia guardada y sincronizada con los conductores."
        error.value = false
    }.onFailure { exception ->
        if (exception is CancellationException) { busy.value = false; throw exception }
        // The enriched copy, not the original, is stored so that a retry reuses the resolved ids,
        // plate and name.
        incidentRetrySeed.value = enriched
        message.value = exception.message ?: "No se pudo sincronizar la incidencia. Revisa la conexión y vuelve a guardar."
        error.value = true
    }
    // runCatching absorbs ordinary failures, so busy is cleared on both paths.
    busy.value = false
}

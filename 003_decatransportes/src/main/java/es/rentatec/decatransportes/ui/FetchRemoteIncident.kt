package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.RemoteIncident

// Incidents already known to the server are updated; new ones are created.
internal suspend fun fetchRemoteIncident(
    enriched: PassengerIncident,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): RemoteIncident = if (enriched.serverId > 0L) {
    // A positive serverId marks an incident the server already holds, so it is updated in place.
    api.updateIncident(token, company.companyId, enriched)
} else {
    // A zero or negative serverId is treated as never sent, so a new incident is created.
    api.createIncident(token, company.companyId, enriched)
}

/*
 * Sends an incident to the API for the company, choosing update or create by whether the incident
 * already has a server id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.RemoteIncident

private suspend fun sendPassengerIncident(
    enriched: PassengerIncident,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): RemoteIncident {
    // A serverId of zero or below counts as not yet stored, so an incident with serverId 0 goes to
    // createIncident.
    return if (enriched.serverId > 0L) {
        api.updateIncident(token, company.companyId, enriched)
    } else {
        api.createIncident(token, company.companyId, enriched)
    }
}

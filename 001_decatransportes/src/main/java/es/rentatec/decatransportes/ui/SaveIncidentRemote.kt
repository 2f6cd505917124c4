/*
 * Saves one incident remotely, updating it when it already has a positive server id and creating
 * it otherwise.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.RemoteIncident

/**
 * For example, serverId 42 goes to updateIncident, while 0 or -1 goes to createIncident; either
 * way the RemoteIncident is returned as is.
 */
internal suspend fun saveIncidentRemote(
    enriched: PassengerIncident,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): RemoteIncident =
    if (enriched.serverId > 0) api.updateIncident(token, company.companyId, enriched)
    else api.createIncident(token, company.companyId, enriched)

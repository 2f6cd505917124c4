/*
 * Fetches the fleet location snapshot straight from the API client, keyed by a raw company id
 * rather than a CompanyAccess.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.FleetLocationSnapshot

private fun loadFleetSnapshot(api: DecaApiClient, token: String, companyId: Long): FleetLocationSnapshot {
    return api.fleetLocations(token, companyId)
}

/*
 * Returns the API client's fleet location snapshot for one company, using the token given.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

internal fun fetchFleetLocationSnapshot(api: DecaApiClient, targetToken: String, targetCompanyId: Long) =
    api.fleetLocations(targetToken, targetCompanyId)

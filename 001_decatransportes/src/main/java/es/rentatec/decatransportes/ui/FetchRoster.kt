/*
 * Fetches the driver roster of the given company with the session token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

private suspend fun fetchRoster(
    api: DecaApiClient,
    sessionToken: String,
    targetCompanyId: Long
) = api.drivers(sessionToken, targetCompanyId)

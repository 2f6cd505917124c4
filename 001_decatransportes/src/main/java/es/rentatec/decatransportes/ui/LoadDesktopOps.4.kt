/*
 * Fetches the desktop operations data for a company by passing its id and the token to the API
 * client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun loadDesktopOps(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): PassengerOpsData = api.desktopOps(token, company.companyId)

/*
 * Loads one company's desktop operations data by passing the token and companyId to the API
 * client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

private suspend fun fetchDesktopOps(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): PassengerOpsData =
    api.desktopOps(token, company.companyId)

/*
 * Fetches a company's desktop operations data by passing the token and its companyId straight to
 * the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

suspend fun loadDesktopOps(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): PassengerOpsData = api.desktopOps(token, company.companyId)

/*
 * Fetches a company's operations data from the API client by company ID; the result is nullable,
 * so callers must handle null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun loadDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData? =
    api.desktopOps(token, company.companyId)

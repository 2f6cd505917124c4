/*
 * Loads the passenger operations data for one company by passing its companyId to desktopOps.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun fetchPassengerOps(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): PassengerOpsData = api.desktopOps(token, company.companyId)

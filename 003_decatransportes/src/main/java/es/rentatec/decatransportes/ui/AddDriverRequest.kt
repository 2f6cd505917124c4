/*
 * Sends an add-driver call to the API client for one company, so the UI flow does not call the
 * client directly.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverActionResult

/**
 * Only companyId is read from company.
 */
internal suspend fun addDriverRequest(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    name: String,
    dni: String,
    email: String
): DriverActionResult =
    api.addDriver(token, company.companyId, name, dni, email)

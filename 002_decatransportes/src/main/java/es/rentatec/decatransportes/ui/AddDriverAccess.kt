/*
 * Adds a driver with the given name, DNI and email to a company by passing the token and the
 * company's ID to the API client's addDriver call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverActionResult

internal suspend fun addDriverAccess(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    name: String,
    dni: String,
    email: String
): DriverActionResult =
    api.addDriver(token, company.companyId, name, dni, email)

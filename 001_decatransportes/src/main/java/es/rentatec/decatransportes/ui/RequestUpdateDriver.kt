/*
 * Updates an existing driver by forwarding the token, the company's id, the driver's membershipId,
 * the new name, DNI and email, and the caller's emailChanged flag to the API client as given.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

suspend fun requestUpdateDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driver: DriverAccess,
    name: String,
    dni: String,
    email: String,
    emailChanged: Boolean
): DriverActionResult = api.updateDriver(token, company.companyId, driver.membershipId, name, dni, email, emailChanged)

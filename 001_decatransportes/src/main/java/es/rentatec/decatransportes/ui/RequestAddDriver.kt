/*
 * Sends an add-driver request, forwarding the token, the company's id and the typed name, DNI and
 * email to the API client unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverActionResult

suspend fun requestAddDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    name: String,
    dni: String,
    email: String
): DriverActionResult = api.addDriver(token, company.companyId, name, dni, email)

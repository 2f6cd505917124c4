/*
 * Forwards a driver edit to the API client. The driver is identified by its membershipId inside
 * the company's companyId.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

/**
 * emailChanged is passed through as given; this function never compares the old email with the new
 * one itself.
 */
private suspend fun updateDriverRequest(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess,
    name: String,
    dni: String,
    email: String,
    emailChanged: Boolean
): DriverActionResult =
    api.updateDriver(token, company.companyId, d.membershipId, name, dni, email, emailChanged)

/*
 * Sends edits to an existing driver through the API client, which identifies the driver by its
 * membership ID within the company and receives the emailChanged flag unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

internal suspend fun updateDriverAccess(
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

/*
 * Asks the API to regenerate a driver's invite using the company id and the membership id. It sets
 * no dispatcher, so driverInviteGeneration calls it on Dispatchers.IO.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

suspend fun regenerateInvite(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess
): DriverActionResult =
    api.regenerateDriverInvite(token, company.companyId, d.membershipId)

/*
 * Passes the company id and driver membership id to the invite-regeneration call and returns its
 * result; createDriverInvite runs it on Dispatchers.IO.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

internal fun requestDriverInvite(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    driver: DriverAccess
): DriverActionResult {
    return api.regenerateDriverInvite(token, company.companyId, driver.membershipId)
}

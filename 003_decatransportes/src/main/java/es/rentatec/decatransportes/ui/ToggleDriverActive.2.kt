/*
 * Asks the API to switch a driver's membership between active and inactive within its company.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

/**
 * Sends the negation of driver.active, so an active driver is deactivated, and the API result is
 * returned unchanged.
 */
private suspend fun toggleDriverActive(
    api: DecaApiClient,
    token: String?,
    company: CompanyAccess,
    driver: DriverAccess,
): DriverActionResult = api.setDriverActive(token, company.companyId, driver.membershipId, !driver.active)

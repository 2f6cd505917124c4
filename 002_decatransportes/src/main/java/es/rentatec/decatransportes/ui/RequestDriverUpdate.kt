/*
 * Renames a driver by passing the company id and the driver's membership id to the API client, and
 * returns the client's action result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver

internal suspend fun requestDriverUpdate(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    name: String,
): TruckActionResult<TruckDriver> =
    api.updateDriver(token, company.companyId, driver.membershipId, name)

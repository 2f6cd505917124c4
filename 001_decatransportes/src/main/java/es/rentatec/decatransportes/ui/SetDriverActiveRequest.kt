package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.DriverActionResult

/** Toggles the driver's active state. */
suspend fun setDriverActiveRequest(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess,
): DriverActionResult = api.setDriverActive(token, company.companyId, d.membershipId, !d.active)

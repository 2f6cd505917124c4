/*
 * Sends a driver-invite regeneration request through the API client, identifying the driver by
 * company id and membership id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver

/**
 * Unlike the rename and toggle helpers, it neither moves to the IO dispatcher nor catches
 * failures, so callers must handle both.
 */
internal suspend fun regenerateInvite(
    api: TruckApiClient,
    accessToken: String,
    company: TruckCompanyAccess,
    driver: TruckDriver
) = api.regenerateDriverInvite(accessToken, company.companyId, driver.membershipId)

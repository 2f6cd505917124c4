/*
 * Suspends while the API client fetches the driver accesses of one company with the given token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess

internal suspend fun loadCompanyDrivers(
    api: DecaApiClient,
    token: String,
    companyId: Long,
): List<DriverAccess> = api.drivers(token, companyId)

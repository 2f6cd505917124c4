/*
 * Forwards a request to finish the current service from the office to the API client, with the
 * target company and mileage.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun finishServiceFromOffice(
    api: DecaApiClient,
    token: String,
    targetCompanyId: Long,
    current: PassengerService,
    mileage: Int,
) {
    api.finishServiceFromOffice(token, targetCompanyId, current, mileage)
}

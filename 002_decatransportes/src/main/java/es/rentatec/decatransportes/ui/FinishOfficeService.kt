/*
 * Forwards a token, a target company id, the current service and a mileage unchanged to the API
 * client's office finish call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun finishOfficeService(
    api: DecaApiClient,
    token: String,
    targetCompanyId: Long,
    current: PassengerService,
    mileage: Int,
) {
    api.finishServiceFromOffice(token, targetCompanyId, current, mileage)
}

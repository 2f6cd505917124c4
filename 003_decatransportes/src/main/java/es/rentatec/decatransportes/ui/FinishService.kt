/*
 * Asks the API to finish a service from the office, forwarding the token, target company id,
 * service and mileage; nothing is returned to the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun finishService(
    api: DecaApiClient,
    token: String,
    targetCompanyId: Long,
    current: PassengerService,
    mileage: Int
) {
    api.finishServiceFromOffice(
        token = token,
        companyId = targetCompanyId,
        service = current,
        mileage = mileage
    )
}

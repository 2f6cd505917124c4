/*
 * Asks the API to notify a passenger service's driver about a document and returns the API's
 * delivery flag.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * confirmServiceAndNotify makes this same call inline. There, a false result is shown to the user
 * as the driver lacking an active notification device.
 */
internal suspend fun notifyDocumentDelivered(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    document: DecaDocument
): Boolean =
    api.notifyServiceDriver(
        token = token,
        companyId = company.companyId,
        service = candidate,
        decaDocumentId = document.id
    )

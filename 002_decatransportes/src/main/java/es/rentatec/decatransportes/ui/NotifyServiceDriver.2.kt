/*
 * Asks the API to notify the candidate service's driver about a document, returning the API's
 * Boolean result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * Only document.id is sent, in the same slot that confirmServiceAction fills with linkedId.
 */
private suspend fun notifyServiceDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    document: DecaDocument
): Boolean = api.notifyServiceDriver(token, company.companyId, candidate, document.id)

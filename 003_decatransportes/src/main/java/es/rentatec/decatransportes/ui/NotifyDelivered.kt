/*
 * Asks the API to notify the driver of the candidate service for one company, naming the given
 * document's id as the preferred document, and returns the API's Boolean answer.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun notifyDelivered(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    document: DecaDocument
): Boolean = api.notifyServiceDriver(
    token = token,
    companyId = company.companyId,
    service = candidate,
    preferredDocumentId = document.id
)

/*
 * Asks the API client to notify a service's driver about a document, sending the company id and
 * document id and returning the client's Boolean unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun notifyDriverOfDelivery(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    document: DecaDocument,
): Boolean = api.notifyServiceDriver(token, company.companyId, candidate, document.id)

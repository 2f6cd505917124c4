/*
 * Asks the API client to notify a service's driver, passing only the company's id and the
 * document's id with the candidate service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun notifyDriverDelivered(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    document: DecaDocument,
): Boolean {
    // The Boolean comes straight from the API client.
    return api.notifyServiceDriver(token, company.companyId, candidate, document.id)
}

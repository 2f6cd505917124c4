/*
 * Creates a document for the current service from a copy of the incoming request. The copy carries
 * the service's id, its mobile revision as the expected revision, and a keep-planned flag.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

internal fun createCurrentDocument(api: DecaApiClient, token: String, req: CreateDocumentRequest, current: PassengerService, linkedService: PassengerService): DecaDocument {
    // Keep-planned is false only when the current service is PLANNED and the linked service is not
    // CONFIRMED. For example, PLANNED current with CONFIRMED linked gives !(true && false), so
    // true is sent.
    return api.createDocument(token, req.copy(
        mobileServiceId = current.id,
        mobileExpectedRevision = current.mobileRevision,
        mobileKeepPlanned = !(current.status == PassengerServiceStatus.PLANNED && linkedService.status != PassengerServiceStatus.CONFIRMED),
    ))
}

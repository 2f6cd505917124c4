/*
 * Creates a document through the API for the current passenger service, filling in the request's
 * service id and expected revision from that service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

private suspend fun createCurrentDocument(api: DecaApiClient, token: String, req: CreateDocumentRequest, current: PassengerService, linkedService: PassengerService): DecaDocument {
    // mobileKeepPlanned is false only when current is PLANNED and linkedService is not CONFIRMED:
    // PLANNED with linked PLANNED gives false, with linked CONFIRMED gives true.
    return api.createDocument(token, req.copy(mobileServiceId = current.id, mobileExpectedRevision = current.mobileRevision, mobileKeepPlanned = !(current.status == PassengerServiceStatus.PLANNED && linkedService.status != PassengerServiceStatus.CONFIRMED)));
}

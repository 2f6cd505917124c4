/*
 * Creates a document through the API for the linked service, sending the caller's tag as the
 * expected revision rather than the service's own revision.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

private suspend fun createLinkedServiceDocument(api: DecaApiClient, token: String, req: CreateDocumentRequest, linkedService: PassengerService, tag: String): DecaDocument {
    // mobileKeepPlanned is false exactly when the linked service is PLANNED; any other status
    // sends true.
    return api.createDocument(token, req.copy(mobileServiceId = linkedService.id, mobileExpectedRevision = tag, mobileKeepPlanned = !(linkedService.status == PassengerServiceStatus.PLANNED)));
}

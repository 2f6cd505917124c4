/*
 * Creates a document for the linked service from a copy of the request, using the caller's tag as
 * the expected revision instead of the service's own revision.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

internal fun createLinkedDocument(api: DecaApiClient, token: String, req: CreateDocumentRequest, linkedService: PassengerService, tag: String): DecaDocument {
    // Keep-planned is sent as false only when the linked service is PLANNED, and true for every
    // other status.
    return api.createDocument(token, req.copy(
        mobileServiceId = linkedService.id,
        mobileExpectedRevision = tag,
        mobileKeepPlanned = !(linkedService.status == PassengerServiceStatus.PLANNED),
    ))
}

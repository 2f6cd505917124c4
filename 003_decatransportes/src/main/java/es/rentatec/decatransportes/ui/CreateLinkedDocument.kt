/*
 * Builds document-creation requests tied to a passenger service and sends them through
 * DecaApiClient.createDocument. Both versions copy the request, set the service id, an expected
 * revision and a keep-planned flag, then return the created DecaDocument.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

/**
 * mobileKeepPlanned is false only when the linked service is PLANNED and the sibling is not
 * CONFIRMED, so a PLANNED linked service with a CONFIRMED sibling stays planned; the expected
 * revision comes from the linked service's mobileRevision.
 */
internal fun createLinkedDocument(
    apiClient: DecaApiClient,
    token: String,
    request: CreateDocumentRequest,
    linkedService: PassengerService,
    siblingService: PassengerService,
): DecaDocument = apiClient.createDocument(
    token = token,
    payload = request.copy(
        mobileServiceId = linkedService.id,
        mobileExpectedRevision = linkedService.mobileRevision,
        mobileKeepPlanned = !(linkedService.status == PassengerServiceStatus.PLANNED &&
            siblingService.status != PassengerServiceStatus.CONFIRMED),
    ),
)

/**
 * Sends a copy of req bound to linkedService, with tag replacing req's own; the service is confirmed only
 * for PLANNED services.
 */
internal suspend fun createLinkedDocument(
    api: DecaApiClient,
    token: String,
    req: CreateDocumentRequest,
    linkedService: PassengerService,
    tag: String
): DecaDocument = api.createDocument(
    token,
    req.copy(
        mobileServiceId = linkedService.id,
        mobileExpectedRevision = tag,
        mobileKeepPlanned = !(linkedService.status == PassengerServiceStatus.PLANNED)
    )
)

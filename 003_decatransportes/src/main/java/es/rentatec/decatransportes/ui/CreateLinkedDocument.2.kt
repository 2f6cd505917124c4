package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

/**
 * Sends a copy of req bound to linkedService, with tag replacing req's own; planned is true only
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
        passengerServiceId = linkedService.id,
        tag = tag,
        planned = linkedService.status == PassengerServiceStatus.PLANNED
    )
)

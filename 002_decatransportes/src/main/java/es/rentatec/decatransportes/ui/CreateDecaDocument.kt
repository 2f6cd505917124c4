package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun createDecaDocument(
    api: DecaApiClient,
    token: String,
    current: PassengerService,
    request: CreateDocumentRequest,
    canarias: CanariasDetails?,
): DecaDocument {
    return api.createDocument(
        token,
        request.copy(
            serviceId = current.id,
            mobileRevision = current.mobileRevision,
            canarias = canarias,
        ),
    )
}

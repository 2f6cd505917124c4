/*
 * Creates a document through the API, tagging the request with the candidate service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * Fields other than mobileServiceId and mobileExpectedRevision keep the caller's values, and tag
 * is sent as the expected revision.
 */
private suspend fun createServiceDocument(
    api: DecaApiClient,
    token: String,
    request: CreateDocumentRequest,
    candidate: PassengerService,
    tag: String
): DecaDocument = api.createDocument(
    token,
    request.copy(
        mobileServiceId = candidate.id,
        mobileExpectedRevision = tag
    )
)

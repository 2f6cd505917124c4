/*
 * Creates a server document for a passenger service, stamping the request with that service's id
 * and an expected revision tag.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * copy leaves the caller's request untouched and overwrites any existing mobileServiceId and
 * mobileExpectedRevision values.
 */
private suspend fun createServiceDocument(
    api: DecaApiClient,
    token: String,
    request: CreateDocumentRequest,
    candidate: PassengerService,
    revisionTag: String
): DecaDocument =
    api.createDocument(
        token = token,
        payload = request.copy(mobileServiceId = candidate.id, mobileExpectedRevision = revisionTag)
    )

/*
 * Creates a document from a request that is tied to one passenger service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * The request is copied with the candidate's id and the given revision tag, so the caller's
 * request keeps its own values and these two fields always come from the arguments.
 */
internal suspend fun createServiceDocument(
  api: DecaApiClient,
  token: String,
  request: CreateDocumentRequest,
  candidate: PassengerService,
  revisionTag: String,
): DecaDocument = api.createDocument(
  token = token,
  payload = request.copy(
    mobileServiceId = candidate.id,
    mobileExpectedRevision = revisionTag,
  ),
)

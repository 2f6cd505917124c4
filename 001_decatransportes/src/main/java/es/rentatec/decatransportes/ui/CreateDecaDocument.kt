/*
 * Creates a document through the API client from a copy of the request whose service fields come
 * from the current service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * A null canarias clears any Canarias details the request already carried, because copy assigns
 * the argument as given.
 */
internal suspend fun createDecaDocument(
    api: DecaApiClient,
    token: String,
    current: PassengerService,
    request: CreateDocumentRequest,
    canarias: CanariasDetails?,
): DecaDocument = api.createDocument(
    token,
    // ties the request to the current service and its mobile revision
    request.copy(
        mobileServiceId = current.id,
        mobileExpectedRevision = current.mobileRevision,
        canarias = canarias,
    ),
)

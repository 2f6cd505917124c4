/*
 * Creates a document through the API from a request stamped with the current service's id, its
 * mobile revision and the Canarias details.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun createDocument(
    api: DecaApiClient,
    token: String,
    current: PassengerService,
    request: CreateDocumentRequest,
    canarias: CanariasDetails
): DecaDocument = api.createDocument(
    token = token,
    payload = request.copy(
        mobileServiceId = current.id,
        mobileExpectedRevision = current.mobileRevision,
        canarias = canarias
    )
)

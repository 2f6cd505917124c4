/*
 * Two overloads send a document request through the API client: one stamps it with the current
 * service's identity, the other forwards it unchanged on the IO dispatcher.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
            mobileServiceId = current.id,
            mobileExpectedRevision = current.mobileRevision,
            canarias = canarias,
        ),
    )
}

internal suspend fun createDecaDocument(
    api: DecaApiClient,
    targetToken: String,
    request: CreateDocumentRequest
): DecaDocument = withContext(Dispatchers.IO) {
    api.createDocument(targetToken, request)
}

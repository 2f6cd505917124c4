/*
 * Sends one document-creation request on the IO dispatcher and returns the resulting DecaDocument
 * to the suspending caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.shouldNotifyStandaloneDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StandaloneDocumentCreator(
    private val api: DecaApiClient,
    private val token: String,
    private val request: CreateDocumentRequest,
) {
    suspend fun run(): DecaDocument =
        withContext(Dispatchers.IO) {
            // The notify argument comes from the request's replaced-document and mobile-service
            // ids, with false and 0L fixed as the remaining inputs.
            api.createDocument(
                token,
                request,
                shouldNotifyStandaloneDocument(request.replacesDocumentId, request.mobileServiceId, false, 0L),
            )
        }
}

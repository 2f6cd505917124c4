package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; any failure from createDocument reaches the caller unchanged.
 */
internal suspend fun createDecaDocument(
    api: DecaApiClient,
    targetToken: String,
    request: CreateDocumentRequest
): DecaDocument = withContext(Dispatchers.IO) {
    api.createDocument(targetToken, request)
}

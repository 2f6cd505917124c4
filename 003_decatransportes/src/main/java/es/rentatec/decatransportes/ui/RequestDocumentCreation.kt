/*
 * Creates a document by passing the token, the request and the standalone-notification flag to the
 * API client and returning its result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

suspend fun requestDocumentCreation(
    api: DecaApiClient,
    token: String,
    request: CreateDocumentRequest,
    notifyStandalone: Boolean
): DecaDocument = api.createDocument(token, request, notifyStandalone)

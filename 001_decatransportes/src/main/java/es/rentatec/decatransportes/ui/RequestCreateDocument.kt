/*
 * Creates a document by forwarding the token, the prepared request and the notifyStandalone flag
 * to the API client, then returns its document.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

suspend fun requestCreateDocument(
    api: DecaApiClient,
    token: String,
    req: CreateDocumentRequest,
    notifyStandalone: Boolean
): DecaDocument = api.createDocument(token, req, notifyStandalone)

/*
 * Creates a document through the API client with the target token and request, running
 * synchronously on the caller's thread.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

internal fun createGeneratedDecaDocument(
    api: DecaApiClient,
    targetToken: String,
    request: CreateDocumentRequest
): DecaDocument = api.createDocument(targetToken, request)

/*
 * Creates a document through the API client; of the identity triple, only its third element
 * reaches the call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

suspend fun createDocument(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    request: CreateDocumentRequest
): DecaDocument = api.createDocument(identity.third, request)

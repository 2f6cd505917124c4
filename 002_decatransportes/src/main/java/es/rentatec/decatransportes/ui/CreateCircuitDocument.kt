/*
 * Creates a circuit document by passing the token and request unchanged to createDocument and
 * returning the resulting DecaDocument.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

suspend fun createCircuitDocument(api: DecaApiClient, token: String, request: CreateDocumentRequest): DecaDocument =
    api.createDocument(token, request)

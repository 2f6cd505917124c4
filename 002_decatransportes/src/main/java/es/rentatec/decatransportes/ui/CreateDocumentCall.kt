package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

// Creates the document on the server and returns it.
internal suspend fun createDocumentCall(
    api: DecaApiClient,
    token: String,
    req: CreateDocumentRequest,
): DecaDocument = api.createDocument(token, req)

/*
 * Creates a circuit document through the API client. Only the token in identity.third is sent with
 * the request.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

private fun createCircuitDocument(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    request: CreateDocumentRequest
): DecaDocument = api.createDocument(identity.third, request)

/*
 * Creates a document through the API client, passing only the String third element of the owner
 * identity triple; both Long elements are ignored.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

private suspend fun createMultiVehicleDocument(
    api: DecaApiClient,
    ownerIdentity: Triple<Long, Long, String>,
    request: CreateDocumentRequest,
): DecaDocument = api.createDocument(ownerIdentity.third, request)

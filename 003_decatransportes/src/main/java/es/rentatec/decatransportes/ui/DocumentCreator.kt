/*
 * Creates a truck document through the API with the token; callers choose the dispatcher, since
 * none is set here.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckDocument

internal suspend fun createTruckDocument(api: TruckApiClient, token: String, request: CreateTruckDocumentRequest): TruckDocument =
    api.createDocument(token, request)

package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckDocument

internal class CreateTruckDocument(
    private val api: TruckApiClient,
    private val token: String,
    private val req: CreateTruckDocumentRequest,
) {
    /**
     * Blocking call on the caller's thread; any exception from createDocument reaches the caller.
     */
    fun run(): TruckDocument = api.createDocument(token, req)
}

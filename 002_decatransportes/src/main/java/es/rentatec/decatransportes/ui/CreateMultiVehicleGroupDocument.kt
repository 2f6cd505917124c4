/*
 * Creates a multi-vehicle group document through the same createDocument call used for circuits,
 * taking only identity.third from the identity triple.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument

suspend fun createMultiVehicleGroupDocument(api: DecaApiClient, identity: Triple<Long, Long, String>, request: CreateDocumentRequest): DecaDocument =
    api.createDocument(identity.third, request)

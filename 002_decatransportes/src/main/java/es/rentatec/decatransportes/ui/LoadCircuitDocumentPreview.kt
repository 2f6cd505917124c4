/*
 * Loads the document preview for one circuit, passing identity.third, identity.first and the
 * circuit id to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient

suspend fun loadCircuitDocumentPreview(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    circuitId: Long,
): CircuitDocumentPreview = api.circuitDocumentPreview(identity.third, identity.first, circuitId)

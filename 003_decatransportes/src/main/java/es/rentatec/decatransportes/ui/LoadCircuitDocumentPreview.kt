/*
 * Fetches a circuit's document preview, passing the identity's third then first element and the
 * circuit id to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient

internal suspend fun loadCircuitDocumentPreview(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    circuitId: Long
): CircuitDocumentPreview = api.circuitDocumentPreview(identity.third, identity.first, circuitId)

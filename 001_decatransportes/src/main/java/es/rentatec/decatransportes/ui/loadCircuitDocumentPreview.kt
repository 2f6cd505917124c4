/*
 * Fetches a circuit's document preview, passing identity.third as the token and identity.first as
 * the company id; the result may be null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient

private fun loadCircuitDocumentPreview(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    circuitId: Long
): CircuitDocumentPreview? =
    api.circuitDocumentPreview(
        token = identity.third,
        companyId = identity.first,
        circuitId = circuitId
    )

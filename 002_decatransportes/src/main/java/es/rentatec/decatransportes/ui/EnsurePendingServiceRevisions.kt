/*
 * Runs the API's automatic-revision check once for each distinct positive Deca document id among
 * the pending services, one call after another; ids [7, 0, 7, 9] yield calls for 7, then 9.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

suspend fun ensurePendingServiceRevisions(
    pending: List<PassengerService>,
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
) {
    pending
        .filter { it.decaDocumentId > 0 }
        .map { it.decaDocumentId }
        .distinct()
        .forEach { api.ensureAutomaticRevisionIsSafe(identity.third, identity.first, it) }
}

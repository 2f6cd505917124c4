/*
 * For each distinct document linked to a pending service, asks the API to make its automatic
 * revision safe.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

private fun ensureRevisionsForDocuments(
    pending: List<PassengerService>,
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
) {
    // Ids at or below zero are skipped and duplicates are removed, so ids 5, 0, 5 give a single
    // call for 5.
    pending.mapNotNull { record ->
        record.decaDocumentId.takeIf { it > 0L }
    }.distinct().forEach { documentId ->
        api.ensureAutomaticRevisionIsSafe(identity.third, identity.first, documentId)
    }
}

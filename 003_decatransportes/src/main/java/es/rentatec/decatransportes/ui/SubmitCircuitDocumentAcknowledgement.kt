/*
 * Submits the attempt through the journal together with the identity's second element; the lambda,
 * whenever the journal calls it, confirms its argument with the API using the identity's third
 * element.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

suspend fun submitCircuitDocumentAcknowledgement(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    attempt: PendingCircuitDocument,
    api: DecaApiClient
): CircuitDocumentAcknowledgement =
        journal.submit(identity.second, attempt) { api.confirmCircuitDocument(identity.third, it) }

/*
 * Submits a pending circuit document through the journal, keyed by identity.second, handing it a
 * lambda that confirms the journal's argument through the API with identity.third; the
 * acknowledgement is whatever submit returns.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

suspend fun submitCircuitDocument(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    attempt: PendingCircuitDocument,
    api: DecaApiClient,
): CircuitDocumentAcknowledgement =
    journal.submit(identity.second, attempt) { api.confirmCircuitDocument(identity.third, it) }

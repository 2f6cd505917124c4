/*
 * Confirms a pending circuit document through the journal, which receives identity.second and the
 * attempt and runs the supplied lambda to send the confirmation.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

private fun submitCircuitDocumentAcknowledgement(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    attempt: PendingCircuitDocument,
    api: DecaApiClient
): CircuitDocumentAcknowledgement {
    // The lambda confirms the operation that the journal passes to it, using the token from
    // identity.third.
    return journal.submit(identity.second, attempt) { operation ->
        api.confirmCircuitDocument(identity.third, operation)
    }
}

/*
 * Looks up the journal entry keyed by identity.second, identity.first and the circuit id, and
 * returns its pending operation, or null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

private fun loadResumedCircuitDocument(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    circuitId: Long
): PendingCircuitDocument? {
    return journal.load(identity.second, identity.first, circuitId)?.operation
}

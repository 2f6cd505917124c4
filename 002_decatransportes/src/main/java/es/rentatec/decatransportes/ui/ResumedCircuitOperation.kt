/*
 * Loads the journaled circuit document for the identity's second and first elements plus circuit
 * id, returning its pending operation, or null when no entry exists.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

internal fun resumedCircuitOperation(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    circuitId: Long
): PendingCircuitDocument? = journal.load(
    identity.second,
    identity.first,
    circuitId
)?.operation

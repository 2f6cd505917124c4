package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal

/** Recupera una transmisión solo con identidad y circuito concretos. */
suspend fun loadResumedOperation(
    journal: CircuitDocumentJournal,
    identity: Triple<Long, Long, String>,
    circuitId: Long
): PendingCircuitDocument? =
        journal.load(identity.second, identity.first, circuitId)?.operation

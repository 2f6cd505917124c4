package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.PendingVerifactuOperation

/** A pending VeriFactu operation and whether its outcome is uncertain. */
data class VerifactuJournalEntry(
    val operation: PendingVerifactuOperation,
    val uncertain: Boolean
)

/*
 * Counts how many items a restore brought back, skipped as duplicates, or left with metadata
 * pending.
 */
package es.rentatec.decatransportes.tachograph

data class TachoRestoreResult(
    val restored: Int,
    val duplicates: Int,
    val metadataPending: Int,
)

/*
 * Batch import outcome: counts of added and duplicate items, plus the import failures.
 */
package es.rentatec.decatransportes.tachograph

data class TachoBatchResult(
    val added: Int,
    val duplicates: Int,
    val failures: List<TachoImportFailure>
)

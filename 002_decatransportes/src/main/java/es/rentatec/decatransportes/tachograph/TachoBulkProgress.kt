/*
 * Progress snapshot for a bulk run; defaults give phase "Buscando originales" with zero counts.
 */
package es.rentatec.decatransportes.tachograph

data class TachoBulkProgress(
    val phase: String = "Buscando originales",
    val done: Int = 0,
    val total: Int = 0,
    val current: String = ""
)

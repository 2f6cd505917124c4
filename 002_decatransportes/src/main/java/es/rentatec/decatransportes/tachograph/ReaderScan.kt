/*
 * Pairs the list of reader devices found with a problem message, which defaults to empty.
 */
package es.rentatec.decatransportes.tachograph

data class ReaderScan(
    val devices: List<ReaderDevice>,
    val problem: String = ""
)

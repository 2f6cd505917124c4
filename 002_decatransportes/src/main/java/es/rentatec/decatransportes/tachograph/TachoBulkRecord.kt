/*
 * Pairs one file's path with its bulk import status, detail and hash.
 */
package es.rentatec.decatransportes.tachograph

data class TachoBulkRecord(
    val path: String,
    val status: TachoBulkStatus,
    val detail: String = "",
    val hash: String = ""
)

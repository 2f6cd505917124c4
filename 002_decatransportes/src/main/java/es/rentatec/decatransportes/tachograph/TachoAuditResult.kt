/*
 * Audit summary: total, intact and metadata-pending counts, plus the import failures found.
 */
package es.rentatec.decatransportes.tachograph

data class TachoAuditResult(
    val total: Int,
    val intact: Int,
    val metadataPending: Int,
    val failures: List<TachoImportFailure>
)

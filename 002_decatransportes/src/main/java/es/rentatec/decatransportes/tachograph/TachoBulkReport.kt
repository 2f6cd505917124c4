/*
 * Summarises a finished bulk import for one company and account. The per-status counts are not
 * stored; they are derived from the record list each time they are read. summary() builds a short
 * Spanish status text from those counts. text() places that summary in a full plain-text report,
 * which lists search incidents first and then every record.
 */
package es.rentatec.decatransportes.tachograph

data class TachoBulkReport(
    val accountId: Long,
    val companyId: Long,
    val finishedAt: String,
    val records: List<TachoBulkRecord>,
    val ignored: Int,
    val scanIssues: List<TachoImportFailure>,
    val stopped: Boolean
) {
    /**
     * Counts are recomputed on every read. For example, 3 ADDED records and 1 FAILED record give
     * added 3 and failed 1.
     */
    val added: Int get() = records.count { it.status == TachoBulkStatus.ADDED }
    val duplicates: Int get() = records.count { it.status == TachoBulkStatus.DUPLICATE }
    val failed: Int get() = records.count { it.status == TachoBulkStatus.FAILED }
    val pending: Int get() = records.count { it.status == TachoBulkStatus.NOT_PROCESSED }
    /**
     * True when any file failed, any file was left unprocessed, or the scan reported issues.
     * Duplicates alone never set it.
     */
    val needsAttention: Boolean
        get() = failed > 0 || pending > 0 || scanIssues.isNotEmpty()

    fun summary(): String {
        val heading = if (stopped) "Importación detenida" else "Lote procesado"
        return "$heading: $added guardados · $duplicates ya archivados · " +
            "$failed no importados · $pending pendientes.\n" +
            "$ignored archivos de otros formatos omitidos · ${scanIssues.size} incidencias de búsqueda.\n" +
            "Los guardados se conservan en esta empresa aunque detengas el lote. Puedes repetirlo: " +
            "los originales idénticos no se duplican. Guardado solo en este PC; haz una copia de seguridad."
    }

    fun text(): String = buildString {
        appendLine("RENTATEC · INFORME DE IMPORTACIÓN LOCAL")
        appendLine("Empresa $companyId · cuenta $accountId")
        appendLine("Finalizado: $finishedAt")
        appendLine()
        appendLine(summary())
        appendLine()
        appendLine("Este informe documenta el archivo local. La fecha de importación no acredita " +
            "la fecha de descarga, la firma ni la cobertura exigida en una inspección.")
        appendLine()
        scanIssues.forEach { incident ->
            appendLine("INCIDENCIA DE BÚSQUEDA · ${incident.fileName}")
            appendLine(incident.reason)
            appendLine()
        }
        records.forEach { record ->
            appendLine("${record.status.label} · ${record.path}")
            appendLine(record.detail)
            // The hash line is written only when a hash is present, because the hash defaults to
            // blank.
            if (record.hash.isNotBlank()) appendLine("SHA-256: ${record.hash}")
            appendLine()
        }
    }
}

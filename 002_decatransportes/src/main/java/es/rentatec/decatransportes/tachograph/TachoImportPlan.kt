/*
 * Gathers a pending import for one account and company: the candidate files, a count of skipped
 * files, search issues, and any block or cancellation. canImport checks these fields and summary
 * turns the same fields into Spanish text.
 */
package es.rentatec.decatransportes.tachograph

data class TachoImportPlan(
    val accountId: Long,
    val companyId: Long,
    val files: List<TachoImportCandidate>,
    val ignored: Int,
    val issues: List<TachoImportFailure>,
    val blockedReason: String = "",
    val cancelled: Boolean = false,
) {
    /**
     * Recomputed on every read; it is 0 when files is empty.
     */
    val bytes get() = files.sumOf { it.size }
    /**
     * A whitespace-only blockedReason counts as no block, while three files with cancelled set
     * still give false.
     */
    val canImport get() = files.isNotEmpty() && blockedReason.isBlank() && !cancelled

    fun summary(): String = buildString {
        appendLine("Empresa $companyId · cuenta $accountId")
        appendLine("${files.size} originales encontrados · ${TachographBulkImport.sizeLabel(bytes)}")
        appendLine("$ignored archivos de otros formatos omitidos · ${issues.size} incidencias de búsqueda.")
        // The optional lines appear only when their field is set, and the last line uses append,
        // so the text has no trailing newline.
        if (blockedReason.isNotBlank()) appendLine(blockedReason)
        if (cancelled) appendLine("Búsqueda detenida. Todavía no se ha importado ningún original.")
        if (issues.isNotEmpty()) appendLine("No se ha podido revisar toda la selección. Consulta las incidencias.")
        appendLine("La extensión identifica candidatos; cada original se comprueba al importarlo. No se modifica ni borra nada de la unidad. Los duplicados por contenido no se repiten.")
        append("Comprueba que todos pertenecen a esta empresa: el aparato puede contener descargas de varias empresas. Se guardan solo en este PC.")
    }
}

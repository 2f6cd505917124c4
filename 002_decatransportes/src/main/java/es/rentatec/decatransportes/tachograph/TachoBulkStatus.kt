/*
 * Names the four bulk record outcomes, each with its Spanish report label.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoBulkStatus(val label: String) {
    ADDED("Guardado"),
    DUPLICATE("Ya archivado"),
    FAILED("No importado"),
    NOT_PROCESSED("Pendiente · importación detenida")
}

/*
 * Choices for narrowing workshop rows, each with its Spanish display label.
 */
package es.rentatec.decatransportes.util

enum class WorkshopFilter(val label: String) {
    ALL("Todos"),
    ATTENTION("Atención"),
    WORKSHOP("En taller"),
    UPCOMING("Próximos"),
    CLEAR("Sin alertas")
}

/*
 * Names four order states, each pairing a wire string with a Spanish display label.
 */
package es.rentatec.decatransportes.model

enum class WorkshopOrderStatus(val wire: String, val label: String) {
    OPEN("open", "Abierta"),
    IN_PROGRESS("in_progress", "En curso"),
    COMPLETED("completed", "Finalizada"),
    CANCELLED("cancelled", "Cancelada");

    /**
     * True only for COMPLETED and CANCELLED.
     */
    val terminal: Boolean get() = this == COMPLETED || this == CANCELLED
}

/*
 * Report status scopes with Spanish labels. includes decides which service statuses each scope
 * admits.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerServiceStatus

enum class PassengerReportScope(val label: String) {
    OPERATIONS("Operativa prevista"),
    CONFIRMED("Confirmados y en curso"),
    COMPLETED("Finalizados"),
    QUOTES("Presupuestos"),
    CANCELLED("Cancelados"),
    ALL("Todos los estados");

    /**
     * OPERATIONS admits every status except QUOTE and CANCELLED. CONFIRMED admits both confirmed
     * and in-progress services, and ALL admits every status.
     */
    fun includes(status: PassengerServiceStatus): Boolean = when (this) {
        OPERATIONS -> status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
        CONFIRMED -> status in setOf(
            PassengerServiceStatus.CONFIRMED,
            PassengerServiceStatus.IN_PROGRESS
        )
        COMPLETED -> status == PassengerServiceStatus.COMPLETED
        QUOTES -> status == PassengerServiceStatus.QUOTE
        CANCELLED -> status == PassengerServiceStatus.CANCELLED
        ALL -> true
    }
}

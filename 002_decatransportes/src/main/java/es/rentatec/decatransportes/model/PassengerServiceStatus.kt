/*
 * Lists the lifecycle states of a passenger service, each with a Spanish display label.
 */
package es.rentatec.decatransportes.model

enum class PassengerServiceStatus(val label: String) {
    QUOTE("Presupuesto"),
    PLANNED("Planificado"),
    CONFIRMED("Confirmado"),
    IN_PROGRESS("En curso"),
    COMPLETED("Finalizado"),
    CANCELLED("Cancelado")
}

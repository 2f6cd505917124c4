/*
 * Lists why a driver may be unavailable, each with a Spanish label.
 */
package es.rentatec.decatransportes.util

enum class DriverAbsenceReason(val label: String) {
    SICK_LEAVE("Baja"),
    VACATION("Vacaciones"),
    PERMISSION("Permiso"),
    REST("Descanso"),
    TRAINING("Formación"),
    OTHER("No disponible"),
}

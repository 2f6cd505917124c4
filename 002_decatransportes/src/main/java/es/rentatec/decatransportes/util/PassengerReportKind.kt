/*
 * Vehicle categories a report can be limited to, with Spanish labels.
 */
package es.rentatec.decatransportes.util

enum class PassengerReportKind(val label: String) {
    ALL("Todos los vehículos"), BUS("Autocares"), TAXI("Taxis"), SCHOOL("Rutas escolares")
}

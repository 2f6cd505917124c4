/*
 * Lists the report tabs, each with the Spanish label shown for it.
 */
package es.rentatec.decatransportes.util

enum class PassengerReportView(val label: String) {
    OVERVIEW("Resumen"),
    SERVICES("Servicios"),
    CLIENTS("Clientes"),
    VEHICLES("Flota"),
    DRIVERS("Conductores"),
    INCIDENTS("Incidencias"),
}

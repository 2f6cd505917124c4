/*
 * Pairs each workspace entity with its Spanish display label and a screen key string.
 */
package es.rentatec.decatransportes.util

// Entidades con pantalla de trabajo propia.
enum class WorkspaceEntity(val label: String, val screen: String) {
    SERVICE("Servicio", "services"),
    CLIENT("Cliente", "clients"),
    VEHICLE("Autocar", "fleet"),
    DOCUMENT("Hoja DeCA", "documents"),
    INVOICE("Factura", "invoices"),
    INCIDENT("Incidencia", "incidents"),
}

/*
 * Lists four vehicle operating states, each carrying a Spanish label string.
 */
package es.rentatec.decatransportes.model

enum class VehicleOpsStatus(val label: String) {
    AVAILABLE("Disponible"),
    ASSIGNED("Asignado"),
    WORKSHOP("Taller"),
    OUT_OF_SERVICE("Fuera de servicio")
}

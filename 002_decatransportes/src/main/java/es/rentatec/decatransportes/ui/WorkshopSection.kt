/*
 * Enumerates three sections, each with a Spanish label, and their declaration order fixes their
 * ordinals.
 */
package es.rentatec.decatransportes.ui

enum class WorkshopSection(val label: String) {
    MAINTENANCE("Mantenimientos"),
    PARTS("Repuestos"),
    ORDERS("Órdenes"),
}

/*
 * Severity of a workshop notice: overdue, coming soon, or missing data.
 */
package es.rentatec.decatransportes.util

enum class WorkshopLevel {
    ATTENTION,
    UPCOMING,
    MISSING
}

/*
 * Lists three incident states, each carrying a Spanish label text.
 */
package es.rentatec.decatransportes.model

enum class IncidentStatus(val label: String) {
    OPEN("Abierta"),
    IN_REVIEW("En seguimiento"),
    RESOLVED("Resuelta"),
}

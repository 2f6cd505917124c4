/*
 * Fixed set of five groups, each carrying the Spanish label shown for it.
 */
package es.rentatec.decatransportes.ui

enum class TachoIssueGroup(val label: String) {
    ALL("Todos"),
    DRIVING("Conducción"),
    REST("Pausas y descansos"),
    WORK("Jornada laboral"),
    DATA("Datos y contexto")
}

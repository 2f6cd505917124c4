/*
 * Ranks incident severity from LOW to CRITICAL, each with a Spanish label.
 */
package es.rentatec.decatransportes.model

enum class IncidentSeverity(val label: String) {
    LOW("Baja"),
    MEDIUM("Media"),
    HIGH("Alta"),
    CRITICAL("Crítica"),
}

/*
 * Describes one compliance finding with its rule, severity, time span, and observed minutes
 * against limit minutes.
 */
package es.rentatec.decatransportes.tachograph

import java.time.Instant

/**
 * The span and both minute counts may be null, and action defaults to a fixed advice text.
 */
data class TachoComplianceIssue(
    val ruleId: String, val severity: TachoComplianceSeverity,
    val title: String, val explanation: String, val start: Instant?, val end: Instant?,
    val observedMinutes: Long?, val limitMinutes: Long?, val sourceUrl: String,
    val sourceHashes: Set<String>,
    val action: String = "Contrasta los originales y el contexto del servicio antes de tomar una decisión."
)

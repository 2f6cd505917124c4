/*
 * Per-card compliance result holding timeline intervals, issues and rule coverage, known and
 * unknown minute totals, and source hashes as a set, so duplicate hashes collapse.
 */
package es.rentatec.decatransportes.tachograph

data class TachoDriverComplianceReport(
    val identity: CardIdentity,
    val timeline: List<TachoComplianceInterval>,
    val issues: List<TachoComplianceIssue>,
    val rules: List<TachoComplianceRuleCoverage>,
    val knownMinutes: Long,
    val unknownMinutes: Long,
    val sourceHashes: Set<String>,
)

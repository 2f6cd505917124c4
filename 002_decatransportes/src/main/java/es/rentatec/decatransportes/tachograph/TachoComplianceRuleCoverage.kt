/*
 * Pairs a rule's identifier and title with its evaluated status, an explanation and a source URL.
 */
package es.rentatec.decatransportes.tachograph

data class TachoComplianceRuleCoverage(
    val ruleId: String,
    val title: String,
    val status: TachoComplianceRuleStatus,
    val explanation: String,
    val sourceUrl: String,
)

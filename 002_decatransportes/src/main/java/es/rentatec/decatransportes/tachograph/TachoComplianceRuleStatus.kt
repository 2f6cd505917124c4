/*
 * Four outcomes a single rule check can report, from possible infringement to not applicable.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoComplianceRuleStatus {
    POSSIBLE_INFRINGEMENT,
    REVIEW_REQUIRED,
    NO_THRESHOLD_EXCEEDED,
    NOT_APPLICABLE,
}

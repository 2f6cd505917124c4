/*
 * Two issue levels, which match the first two rule statuses by name.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoComplianceSeverity {
    POSSIBLE_INFRINGEMENT,
    REVIEW_REQUIRED,
}

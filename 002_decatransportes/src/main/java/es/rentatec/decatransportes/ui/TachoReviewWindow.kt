/*
 * Bundles the reviewed days, minutes keyed by activity, and the compliance issues found.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoComplianceIssue

data class TachoReviewWindow(
    val days: List<TachoReviewDay>,
    val minutes: Map<TachoActivity, Long>,
    val issues: List<TachoComplianceIssue>,
)

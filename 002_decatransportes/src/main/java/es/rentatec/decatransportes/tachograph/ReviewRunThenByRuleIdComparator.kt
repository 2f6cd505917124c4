/*
 * Uses the wrapped comparator first and, only when it returns zero, falls back to comparing ruleId
 * with compareValues.
 */
package es.rentatec.decatransportes.tachograph

import kotlin.comparisons.compareValues

internal class ReviewRunThenByRuleIdComparator(
    private val previous: Comparator<TachoComplianceIssue>,
) : Comparator<TachoComplianceIssue> {
    override fun compare(a: TachoComplianceIssue, b: TachoComplianceIssue): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.ruleId, b.ruleId)
}

/*
 * Orders issues by start time; a null start counts as Instant.MIN, so those issues sort first.
 */
package es.rentatec.decatransportes.tachograph

import java.time.Instant

internal class ReviewRunStartComparator : Comparator<TachoComplianceIssue> {
    override fun compare(a: TachoComplianceIssue, b: TachoComplianceIssue): Int =
        (a.start ?: Instant.MIN).compareTo(b.start ?: Instant.MIN)
}

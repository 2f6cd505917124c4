/*
 * Orders triples by their first, nullable LocalDateTime component only, and nulls sort before any
 * date.
 */
package es.rentatec.decatransportes.util

import java.time.LocalDateTime

class ErrorsSortedByComparator: Comparator<Triple<LocalDateTime?, *, *>> {
    override fun compare(a: Triple<LocalDateTime?, *, *>, b: Triple<LocalDateTime?, *, *>): Int {
        return compareValues(a.component1(), b.component1())
    }
}

/*
 * Refines a passenger service comparator: only when it reports a tie are the two services ordered
 * by id.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class SortedThenByIdComparator(private val thisThenBy: Comparator<PassengerService>): Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}

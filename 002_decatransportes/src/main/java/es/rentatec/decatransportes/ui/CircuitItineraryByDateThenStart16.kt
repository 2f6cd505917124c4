/*
 * Chains a tiebreak onto another comparator: the wrapped comparator decides first, and start times
 * are compared only when it returns zero.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

class CircuitItineraryByDateThenStart16(
    private val thenByComparator: Comparator<PassengerService>,
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousCompare = thenByComparator.compare(a, b)
        // For example, wrapping a by-date comparator makes two services on one date fall through
        // to start-time order.
        return if (previousCompare != 0) previousCompare else compareValues(a.startTime, b.startTime)
    }
}

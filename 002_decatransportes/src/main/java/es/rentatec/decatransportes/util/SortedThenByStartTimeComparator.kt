/*
 * Refines a passenger service comparator, breaking ties by the values CircuitItinerary.time yields
 * for each start time rather than by the raw startTime fields.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class SortedThenByStartTimeComparator(private val thisThenBy: Comparator<PassengerService>): Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            CircuitItinerary.time(a.startTime), CircuitItinerary.time(b.startTime)
        )
    }
}

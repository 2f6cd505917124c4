/*
 * Wraps another comparator and, only when it reports a tie, orders by start time, nulls first via
 * compareValues.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService

class ThenByStartTimeComparator(
    private val previous: Comparator<PassengerService>,
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else compareValues(a.startTime, b.startTime)
    }
}

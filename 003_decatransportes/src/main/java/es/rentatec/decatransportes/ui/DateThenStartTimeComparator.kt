/*
 * Extends any passenger-service comparator so that start time breaks its ties.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

private class DateThenStartTimeComparator(private val previous: Comparator<PassengerService>) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val result = previous.compare(a, b)
        // Start time is checked only when previous reports a tie (zero).
        return if (result != 0) result else compareValues(a.startTime, b.startTime)
    }
}

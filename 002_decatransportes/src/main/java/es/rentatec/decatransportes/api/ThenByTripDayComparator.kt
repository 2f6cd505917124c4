/*
 * Compares trip day only when the wrapped comparator ties, so wrapping ByDateComparator orders
 * same-date services by trip day.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService

class ThenByTripDayComparator(
    private val previous: Comparator<PassengerService>,
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else compareValues(a.tripDay, b.tripDay)
    }
}

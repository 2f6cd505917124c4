/*
 * Wraps another comparator and, only when it returns zero, orders by ascending id as a
 * tie-breaker.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService

class ThenByIdComparator(
    private val previous: Comparator<PassengerService>,
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else compareValues(a.id, b.id)
    }
}

/*
 * Breaks ties left by the wrapped passenger service comparator by comparing ids, and returns any
 * nonzero result from the wrapped one unchanged.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class UpdateThenByIdComparator(private val thisThenBy: Comparator<PassengerService>): Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}

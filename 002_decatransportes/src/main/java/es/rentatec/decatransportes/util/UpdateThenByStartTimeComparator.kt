/*
 * Breaks ties left by the wrapped passenger service comparator by comparing raw startTime values,
 * unlike the Sorted variant, which converts them first.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class UpdateThenByStartTimeComparator(private val thisThenBy: Comparator<PassengerService>): Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.startTime, b.startTime)
    }
}

/*
 * Wraps a previous comparator, breaking its ties by ascending id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class IdThenComparator(
    private val previous: Comparator<PassengerService>
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousResult = previous.compare(a, b)
        // A tie with ids 3 and 7 yields negative, so id 3 sorts first.
        return if (previousResult != 0) previousResult else compareValues(a.id, b.id)
    }
}

/*
 * Wraps a previous comparator, breaking its ties by ascending start time.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class StartTimeThenComparator(
    private val previous: Comparator<PassengerService>
) : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        val previousResult = previous.compare(a, b)
        // A nonzero previous result wins outright; start time is consulted only on a zero tie.
        return if (previousResult != 0) previousResult else compareValues(a.startTime, b.startTime)
    }
}

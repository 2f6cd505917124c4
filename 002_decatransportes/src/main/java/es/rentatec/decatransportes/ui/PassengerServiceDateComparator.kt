/*
 * Compares two passenger services by date alone, so services with equal dates compare as zero.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders services by date, newest first. */
class PassengerServiceDateComparator<T> : Comparator<PassengerService> {
    override fun compare(
        a: PassengerService,
        b: PassengerService
    ): Int {
        // Passing b before a reverses the natural date order, so newer dates come first.
        return compareValues(b.date, a.date)
    }
}

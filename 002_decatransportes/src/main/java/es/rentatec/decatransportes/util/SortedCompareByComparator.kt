/*
 * Orders passenger services by the values CircuitItinerary.date yields for their dates, not by the
 * raw date fields.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class SortedCompareByComparator: Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        return compareValues(CircuitItinerary.date(a.date), CircuitItinerary.date(b.date))
    }
}

/*
 * Orders passenger services by their raw date fields through compareValues, with no
 * CircuitItinerary conversion.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService

class UpdateCompareByComparator: Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        return compareValues(a.date, b.date)
    }
}

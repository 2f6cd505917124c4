/*
 * Orders passenger services by ascending date, returning zero on equal dates for chained
 * tie-breakers.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class DateComparator : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        return compareValues(a.date, b.date)
    }
}

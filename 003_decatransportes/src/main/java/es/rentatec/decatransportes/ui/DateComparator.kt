/*
 * Orders passenger services by date, earliest first, using the date type's natural ordering.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

private class AscendingDateComparator : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int =
        compareValues(a.date, b.date)
}

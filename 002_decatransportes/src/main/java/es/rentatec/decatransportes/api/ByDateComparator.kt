/*
 * Orders passenger services by ascending date, with compareValues placing null dates first.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerService

class ByDateComparator : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int {
        return compareValues(a.date, b.date)
    }
}

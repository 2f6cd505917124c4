/*
 * Orders passenger services by ascending date, so it can be passed to any sort.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

class CircuitItineraryByDate16 : Comparator<PassengerService> {
    override fun compare(a: PassengerService, b: PassengerService): Int = compareValues(a.date, b.date)
}

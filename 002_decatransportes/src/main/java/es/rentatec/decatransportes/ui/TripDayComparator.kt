/*
 * Orders passenger services by tripDay alone; equal days compare as equal.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal val tripDayComparator: Comparator<PassengerService> =
    compareBy { it.tripDay }

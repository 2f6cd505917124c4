/*
 * Orders items by multiUnitNumber, but casts each item to PassengerService, so any other type
 * throws ClassCastException.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

import kotlin.comparisons.compareValues

class MultiUnitNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as PassengerService).multiUnitNumber, (b as PassengerService).multiUnitNumber)
}

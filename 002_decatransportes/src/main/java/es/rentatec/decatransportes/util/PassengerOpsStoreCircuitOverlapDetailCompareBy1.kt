/*
 * Orders service pairs by the nullable comparable held first in the inner pair. compareValues puts
 * a null key before any non-null key.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.Pair
import kotlin.comparisons.compareValues

class PassengerOpsStoreCircuitOverlapDetailCompareBy1()
	: Comparator<Pair<PassengerService, Pair<Comparable<*>?, *>>> {

	override fun compare(a: Pair<PassengerService, Pair<Comparable<*>?, *>>, b: Pair<PassengerService, Pair<Comparable<*>?, *>>): Int = compareValues(a.second.first, b.second.first)
}

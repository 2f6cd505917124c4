/*
 * Wraps a prior comparator and passes its non-zero result straight through. Only on a tie does it
 * order the pairs by the service id, so pairs with equal keys still get a fixed order.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.Pair
import kotlin.comparisons.compareValues

class PassengerOpsStoreCircuitOverlapDetailThenBy1(private val thenBy: Comparator<Pair<PassengerService, Pair<Comparable<*>?, *>>>)
	: Comparator<Pair<PassengerService, Pair<Comparable<*>?, *>>> {

	override fun compare(a: Pair<PassengerService, Pair<Comparable<*>?, *>>, b: Pair<PassengerService, Pair<Comparable<*>?, *>>): Int = thenBy.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues(a.first.id, b.first.id)
	}
}

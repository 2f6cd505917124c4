/*
 * Refines the wrapped comparator: only when it returns zero are services ordered by startTime,
 * ascending. Wrapped around a date comparator, this gives date-then-time order.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerOpsStoreUpsertServiceThenBy1(private val thenBy: Comparator<PassengerService>)
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = thenBy.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues((a.startTime), (b.startTime))
	}
}

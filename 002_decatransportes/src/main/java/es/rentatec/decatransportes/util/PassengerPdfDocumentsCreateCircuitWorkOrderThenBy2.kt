/*
 * Keeps the wrapped comparator's non-zero result. When it reports a tie, services are ordered by
 * tripDay, ascending, adding one more level after the earlier keys.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerPdfDocumentsCreateCircuitWorkOrderThenBy2(private val thenBy: Comparator<PassengerService>)
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = thenBy.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues((a.tripDay), (b.tripDay))
	}
}

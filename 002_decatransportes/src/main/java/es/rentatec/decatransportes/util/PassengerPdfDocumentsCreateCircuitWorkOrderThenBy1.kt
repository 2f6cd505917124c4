/*
 * Keeps the wrapped comparator's non-zero result. When it reports a tie, services are ordered by
 * startTime, ascending, so that key only refines earlier ones.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerPdfDocumentsCreateCircuitWorkOrderThenBy1(private val thenBy: Comparator<PassengerService>)
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = thenBy.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues((a.startTime), (b.startTime))
	}
}

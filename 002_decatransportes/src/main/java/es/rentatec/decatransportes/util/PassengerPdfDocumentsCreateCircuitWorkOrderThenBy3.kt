/*
 * Keeps the wrapped comparator's non-zero result. When it reports a tie, services are ordered by
 * id, ascending, so services with identical earlier keys still sort in a fixed order.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerPdfDocumentsCreateCircuitWorkOrderThenBy3(private val thenBy: Comparator<PassengerService>)
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = thenBy.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues((a.id), (b.id))
	}
}

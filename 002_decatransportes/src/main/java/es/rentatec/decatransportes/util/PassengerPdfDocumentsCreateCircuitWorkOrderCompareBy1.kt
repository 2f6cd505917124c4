/*
 * Orders services by date, ascending. Services on the same date compare equal and are left for a
 * wrapping tie-breaker.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerPdfDocumentsCreateCircuitWorkOrderCompareBy1()
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = compareValues((a.date), (b.date))
}

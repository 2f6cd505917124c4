/*
 * Orders services by date, ascending. Equal dates compare as zero, which leaves the order to any
 * tie-breaker that wraps this comparator.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerOpsStoreUpsertServiceCompareBy1()
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = compareValues((a.date), (b.date))
}

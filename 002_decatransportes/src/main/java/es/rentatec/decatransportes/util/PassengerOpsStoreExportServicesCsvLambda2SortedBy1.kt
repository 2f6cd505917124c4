/*
 * Orders services by date, ascending, with compareValues. Services on the same date compare equal.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import kotlin.comparisons.compareValues

class PassengerOpsStoreExportServicesCsvLambda2SortedBy1()
	: Comparator<PassengerService> {

	override fun compare(a: PassengerService, b: PassengerService): Int = compareValues((a.date), (b.date))
}

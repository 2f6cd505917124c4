/*
 * Orders incidents by date, descending: b is compared against a, so later dates come first.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerIncident
import kotlin.comparisons.compareValues

class PassengerOpsStoreUpsertIncidentSortedByDescending1()
	: Comparator<PassengerIncident> {

	override fun compare(a: PassengerIncident, b: PassengerIncident): Int = compareValues((b.date), (a.date))
}

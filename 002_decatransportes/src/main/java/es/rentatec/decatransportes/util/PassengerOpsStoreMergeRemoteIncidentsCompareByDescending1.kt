/*
 * Orders incidents newest first by reportedAt, or by date when reportedAt is blank. Passing b
 * before a is what makes the order descending.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerIncident
import kotlin.comparisons.compareValues

class PassengerOpsStoreMergeRemoteIncidentsCompareByDescending1()
	: Comparator<PassengerIncident> {

	override fun compare(a: PassengerIncident, b: PassengerIncident): Int = compareValues(b.reportedAt.takeIf(String::isNotBlank) ?: b.date, a.reportedAt.takeIf(String::isNotBlank) ?: a.date)
}

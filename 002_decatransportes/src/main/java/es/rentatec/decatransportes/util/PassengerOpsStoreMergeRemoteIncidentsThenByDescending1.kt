/*
 * Breaks ties left by the wrapped comparator using the incident id, descending, because b is
 * compared before a. Any non-zero earlier result is returned unchanged.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerIncident
import kotlin.comparisons.compareValues

class PassengerOpsStoreMergeRemoteIncidentsThenByDescending1(private val thenByDescending: Comparator<PassengerIncident>)
	: Comparator<PassengerIncident> {

	override fun compare(a: PassengerIncident, b: PassengerIncident): Int = thenByDescending.compare(a, b).let { previousCompare ->
		if (previousCompare != 0) previousCompare else compareValues(b.id, a.id)
	}
}

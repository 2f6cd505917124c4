/*
 * Orders map entries by the driver name looked up for each key, case-sensitively. When key 7 has
 * no name, it sorts as "Conductor #7".
 */
package es.rentatec.decatransportes.util

import kotlin.comparisons.compareValues

class PassengerOpsStoreDriverPlanningRestByIdSortedBy1(private val names: Map<Long, String>)
	: Comparator<Map.Entry<Long, *>> {

	override fun compare(a: Map.Entry<Long, *>, b: Map.Entry<Long, *>): Int = compareValues(names[a.key] ?: "Conductor #${a.key}", names[b.key] ?: "Conductor #${b.key}")
}

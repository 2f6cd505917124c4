/*
 * Orders vehicles by internal name, falling back to the plate when that name is blank. Unnamed
 * vehicles therefore sort by plate among the named ones.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerVehicle
import kotlin.comparisons.compareValues

class PassengerOpsStoreUpsertVehicleSortedBy1()
	: Comparator<PassengerVehicle> {

	override fun compare(a: PassengerVehicle, b: PassengerVehicle): Int = compareValues(a.internalName.ifBlank { a.plate }, (b.internalName.ifBlank { b.plate }))
}

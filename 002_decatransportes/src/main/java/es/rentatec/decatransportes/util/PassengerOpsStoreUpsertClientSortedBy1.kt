/*
 * Orders clients by name without regard to case. Lowercasing with Locale.ROOT keeps the order the
 * same whatever the device locale is.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerClient
import java.util.Locale
import kotlin.comparisons.compareValues

class PassengerOpsStoreUpsertClientSortedBy1()
	: Comparator<PassengerClient> {

	override fun compare(a: PassengerClient, b: PassengerClient): Int = compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}

/*
 * Holds one dated journey's editable fields; the key is a random UUID when omitted, and copy()
 * keeps it unless overridden.
 */
package es.rentatec.decatransportes.ui

import java.util.UUID

data class StandaloneCircuitJourneyDraft(
    val key: String = UUID.randomUUID().toString(),
    val date: String,
    val origin: String = "",
    val destination: String = "",
    val stops: String = "",
    val vehiclePlate: String = "",
    val driverMembershipId: Long = 0L,
    val secondaryDriverMembershipId: Long = 0L,
)

/*
 * Holds a driver's phone, document expiry dates and unavailability window, keyed by membership id;
 * every text field defaults to empty.
 */
package es.rentatec.decatransportes.model

data class PassengerDriverProfile(
    val membershipId: Long,
    val phone: String = "",
    val licenseExpiry: String = "",
    val capExpiry: String = "",
    val tachographCardExpiry: String = "",
    val unavailableFrom: String = "",
    val unavailableUntil: String = "",
    val notes: String = ""
)

/*
 * Holds a client's identity, contact details and default trip origin and destination; every field
 * except id defaults to an empty string.
 */
package es.rentatec.decatransportes.model

data class PassengerClient(
    val id: Long,
    val name: String = "",
    val taxId: String = "",
    val contactName: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val defaultOrigin: String = "",
    val defaultDestination: String = "",
    val billingNotes: String = "",
    val notes: String = ""
)

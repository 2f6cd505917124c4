/*
 * Holds an account's numeric id, email and full name; every field is required.
 */
package es.rentatec.decatransportes.model

data class TruckAccount(
    val id: Long,
    val email: String,
    val fullName: String,
)

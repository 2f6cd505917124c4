/*
 * Holds an account's numeric id, email address and full name as one immutable value.
 */
package es.rentatec.decatransportes.model

data class Account(
    val id: Long,
    val email: String,
    val fullName: String,
)

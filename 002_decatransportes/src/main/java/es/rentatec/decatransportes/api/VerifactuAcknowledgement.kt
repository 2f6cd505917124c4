/*
 * Carries a record id, a state string and a replayed flag for one fiscal record, with value
 * equality.
 */
package es.rentatec.decatransportes.api

data class VerifactuAcknowledgement(
    val recordId: Long,
    val state: String,
    val replayed: Boolean
)

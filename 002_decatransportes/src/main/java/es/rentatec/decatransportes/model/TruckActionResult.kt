/*
 * Pairs a required message with an optional item of type T and an optional invite URL, both null
 * unless given.
 */
package es.rentatec.decatransportes.model

data class TruckActionResult<T>(
    val message: String,
    val item: T? = null,
    val inviteUrl: String? = null,
)

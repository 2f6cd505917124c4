/*
 * Action message plus an optional invite URL and driver, both defaulting to null.
 */
package es.rentatec.decatransportes.model

data class DriverActionResult(
    val message: String,
    val inviteUrl: String? = null,
    val driver: DriverAccess? = null,
)

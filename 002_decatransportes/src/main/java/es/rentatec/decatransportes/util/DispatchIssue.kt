/*
 * Holds one dispatch warning's text and whether it is urgent.
 */
package es.rentatec.decatransportes.util

data class DispatchIssue(
    val text: String,
    val urgent: Boolean = false,
)

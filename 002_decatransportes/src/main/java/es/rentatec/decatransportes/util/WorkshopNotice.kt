/*
 * Immutable notice pairing a label and detail text with a workshop level.
 */
package es.rentatec.decatransportes.util

data class WorkshopNotice(
    val label: String,
    val detail: String,
    val level: WorkshopLevel,
)

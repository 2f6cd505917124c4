/*
 * Immutable map view state: center coordinates, integer zoom and a scale defaulting to 1.0.
 */
package es.rentatec.decatransportes.ui

internal data class FleetOverview(
    val latitude: Double,
    val longitude: Double,
    val zoom: Int,
    val scale: Double = 1.0,
)

package es.rentatec.decatransportes.util

/**
 * Stores the two values as given, with no range check.
 */
internal data class LoadingCoordinates(
    val latitude: Double,
    val longitude: Double
)

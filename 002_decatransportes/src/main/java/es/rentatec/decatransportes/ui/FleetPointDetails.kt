/*
 * Pairs a fleet map position with its optional street text and loading and refresh flags.
 */
package es.rentatec.decatransportes.ui

internal data class FleetPointDetails(
    val point: FleetMapPosition,
    val street: String?,
    val loading: Boolean,
    val addressNeedsRefresh: Boolean = false,
)

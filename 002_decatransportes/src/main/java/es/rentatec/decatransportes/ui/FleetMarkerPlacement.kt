/*
 * Places one position at pixel x,y with optional label coordinates; members holds only that point
 * unless another list is given.
 */
package es.rentatec.decatransportes.ui

data class FleetMarkerPlacement(
    val point: FleetMapPosition,
    val x: Int,
    val y: Int,
    val labelX: Int? = null,
    val labelY: Int? = null,
    val members: List<FleetMapPosition> = listOf(point)
)

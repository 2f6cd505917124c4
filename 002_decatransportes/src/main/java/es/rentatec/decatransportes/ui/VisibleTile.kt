/*
 * Pairs a tile's integer grid x and y with its float left and top position.
 */
package es.rentatec.decatransportes.ui

internal data class VisibleTile(
    val x: Int,
    val y: Int,
    val left: Float,
    val top: Float,
)

/*
 * Integer rectangle for a fleet label with an overlap test.
 */
package es.rentatec.decatransportes.ui

internal data class FleetLabelBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Strict comparisons mean touching edges, such as right 10 against left 10, don't overlap.
     */
    fun overlaps(other: FleetLabelBounds): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}

/*
 * Holds a dialog's width and height in Dp, plus two height-compactness flags.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.unit.Dp

internal data class DialogViewport(
    val width: Dp,
    val height: Dp,
    val compactHeight: Boolean,
    val veryCompactHeight: Boolean
)

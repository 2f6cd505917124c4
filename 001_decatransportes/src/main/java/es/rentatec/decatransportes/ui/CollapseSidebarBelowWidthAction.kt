/*
 * Collapses the sidebar by setting a shared flag when the available layout width is narrower than
 * a fixed breakpoint.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private class CollapseSidebarBelowWidthAction(
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val collapsedSidebar: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Only ever sets the flag to true, so widening the layout never re-expands a collapsed
        // sidebar; at 959.dp it collapses, at 960.dp nothing changes.
        if (boxWithConstraints.maxWidth < 960.dp) collapsedSidebar.value = true
    }
}

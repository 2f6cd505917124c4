/*
 * Sets the sidebar's collapsed flag to true when the available width is under 960 dp; wider
 * layouts leave it unchanged.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private suspend fun collapseSidebarIfNarrow(constraints: BoxWithConstraintsScope, collapsed: MutableState<Boolean>) {
    if (constraints.maxWidth < 960.dp) collapsed.value = true
}

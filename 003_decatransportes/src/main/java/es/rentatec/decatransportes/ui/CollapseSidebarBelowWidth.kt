/*
 * Sets collapsedSidebar to true when the available width is under 960 dp; it never sets it back to
 * false.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

fun CollapseSidebarBelowWidth(boxWithConstraints: BoxWithConstraintsScope, collapsedSidebar: MutableState<Boolean>) {
  if (boxWithConstraints.maxWidth < 960.dp) collapsedSidebar.value = true
}

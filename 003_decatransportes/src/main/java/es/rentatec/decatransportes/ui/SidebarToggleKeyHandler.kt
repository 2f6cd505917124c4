/*
 * Handles a key event by flipping a nullable sidebar-collapsed state, and returns whether the
 * event was consumed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Toggles the sidebar on Ctrl+B; without an explicit choice yet, the width-based state is inverted.
internal class SidebarToggleKeyHandler(
    private val collapsedByWidth: Boolean,
    private val sidebarCollapsedState: MutableState<Boolean?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Anything but a Ctrl+B key-down is passed on unconsumed, so the key-up of the same chord
        // does not toggle a second time.
        if (event.type != KeyEventType.KeyDown || (!event.isCtrlPressed || event.key != Key.B)) {
            return false
        } else {
            val current = sidebarCollapsedState.value
            // Null means no choice yet, so when collapsedByWidth is true the first press stores
            // false.
            sidebarCollapsedState.value = current?.let { previous -> !previous }
                ?: (!collapsedByWidth)
            return true
        }
    }
}

/*
 * Flips the sidebar between collapsed and expanded on Ctrl+B key-down and writes the new value
 * into shared Compose state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SidebarToggleKeyHandler(
    private val collapsedByWidth: Boolean,
    private val sidebarCollapsed: MutableState<Boolean?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.B) {
            // A null value means no explicit choice has been made, so the width-based default is
            // negated: with collapsedByWidth true, the stored value becomes false.
            sidebarCollapsed.value = !(sidebarCollapsed.value ?: collapsedByWidth)
            return true
        }
        // Any other key returns false, which leaves the event unconsumed.
        return false
    }
}

/*
 * Opens the first search result when Enter is pressed, and returns whether the key event was
 * handled.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import es.rentatec.decatransportes.util.WorkspaceResult

/**
 * 搜索框 Enter 打开结果。
 */
internal class WorkspaceSearchKeyHandler(
    private val results: List<WorkspaceResult>,
    private val onOpen: (WorkspaceResult) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Ignoring key-up keeps one Enter press from opening the result twice.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.Enter) return false
        // With no results it returns false, so Enter stays unhandled.
        return results.isNotEmpty().also { matches ->
            if (matches) onOpen(results.first())
        }
    }
}

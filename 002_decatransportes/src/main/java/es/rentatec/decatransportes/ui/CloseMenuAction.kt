/*
 * Click handler that closes a menu by writing false to the shared open-flag state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val actionsDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        actionsDelegate.value = false
    }
}

package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

/**
 * Binds one document, a goods or a passenger sheet, to the repeat callback as a no-argument
 * action. From a document menu it closes the menu first.
 */
internal class RepeatAction<T>(
    private val onRepeat: (T) -> Unit,
    private val document: T,
    private val actionsDelegate: MutableState<Boolean>? = null
) : () -> Unit {
    override fun invoke() {
        // The menu is closed first, so it stays hidden even if onRepeat throws.
        actionsDelegate?.value = false

        onRepeat(document)
    }
}

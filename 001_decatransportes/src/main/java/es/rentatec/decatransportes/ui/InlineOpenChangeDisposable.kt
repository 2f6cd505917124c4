package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult

// On dispose, reports the inline view as closed when the create button was shown.
private class InlineOpenChangeDisposable(
    private val showCreateButton: Boolean,
    private val onInlineOpenChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Without the create button, disposal reports nothing, so onInlineOpenChange is never
        // called.
        if (showCreateButton) {
            onInlineOpenChange(false)
        }
    }
}

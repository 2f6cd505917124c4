package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Clears the entered password when the panel leaves the composition.
class PasswordClearEffect(private val passwordState: MutableState<String>) : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition or when the effect's keys change.
     */
    override fun dispose() {
        passwordState.value = ""
    }
}

/*
 * Empties the shared password state once the owning disposable effect is disposed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class FaceSandboxPasswordClear(
    private val passwordState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        passwordState.value = ""
    }
}

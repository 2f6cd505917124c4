/*
 * A Compose dispose handler that resets the fiscal setup form when its effect leaves composition.
 * It shares MutableState holders with the screen, marking it no longer live, blanking the password
 * and file choice, and turning both confirmation flags off. The pending password array is
 * overwritten before it is dropped.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

private class FiscalSetupDisposeEffect(
    private val live: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val pendingSecret: MutableState<CharArray?>,
    private val selected: MutableState<File?>,
    private val authority: MutableState<Boolean>,
    private val production: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        live.value = false
        password.value = ""
        // Wipe the pending password from memory before dropping it
        pendingSecret.value?.fill('\u0000')
        // Set to null only after the fill, because the fill needs the array reference.
        pendingSecret.value = null
        selected.value = null
        authority.value = false
        production.value = false
    }
}

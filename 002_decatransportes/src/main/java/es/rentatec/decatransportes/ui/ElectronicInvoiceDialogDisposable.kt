package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Clears the entered password when the dialog leaves the composition.
internal class ElectronicInvoiceDialogDisposable(
    private val passwordDelegate: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Also runs whenever the effect's keys change, so the password resets then too.
     */
    override fun dispose() {
        passwordDelegate.value = ""
    }
}

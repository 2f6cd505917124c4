package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

/**
 * A no-argument action that sets qrDoc to this document, a goods or a passenger sheet. From a
 * document menu it closes the menu first.
 */
internal class ShowQrAction<T>(
    private val document: T,
    private val qrDocDelegate: MutableState<T?>,
    private val actionsDelegate: MutableState<Boolean>? = null
) : () -> Unit {
    override fun invoke() {
        // The menu closes, then this document becomes the QR state's value.
        actionsDelegate?.value = false

        qrDocDelegate.value = document
    }
}

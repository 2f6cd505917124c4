package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument

internal class ShowQrAction(
    private val d: DecaDocument,
    private val actionsDelegate: MutableState<Boolean>,
    private val qrDocDelegate: MutableState<DecaDocument?>
) : Function0<Unit> {
    override fun invoke() {
        // The menu closes, then this document becomes the QR state's value.
        actionsDelegate.value = false

        qrDocDelegate.value = d
    }
}

package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.TruckDocument

/**
 * A no-argument action that sets qrDoc to this document.
 */
private class ShowQrAction(
    private val document: TruckDocument,
    private val qrDoc: MutableState<TruckDocument?>
) : () -> Unit {
    override fun invoke() {
        qrDoc.value = document
    }
}

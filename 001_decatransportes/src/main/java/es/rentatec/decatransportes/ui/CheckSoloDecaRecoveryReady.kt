/*
 * Reads the current values of the three states and passes them to ensureSoloDecaRecoveryReady,
 * reducing the pending document to whether one is present.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.util.PendingCreditDocument

internal fun checkSoloDecaRecoveryReady(
    creditDocumentReady: MutableState<Boolean>,
    creditDocumentError: MutableState<Boolean>,
    pendingCreditDocument: MutableState<PendingCreditDocument?>
) {
    val error = creditDocumentError.value
    val hasPendingCreditDocument = pendingCreditDocument.value != null
    ensureSoloDecaRecoveryReady(creditDocumentReady.value, error, hasPendingCreditDocument)
}

/*
 * Reads three Compose states and hands their current values to ensureSoloDecaRecoveryReady.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.util.PendingCreditDocument

private suspend fun ensureCreditReady(
    creditDocumentReady: MutableState<Boolean>,
    creditDocumentError: MutableState<Boolean>,
    pendingCreditDocument: MutableState<PendingCreditDocument?>,
) {
    ensureSoloDecaRecoveryReady(
        creditDocumentReady.value,
        creditDocumentError.value,
        pendingCreditDocument.value != null
    )
}

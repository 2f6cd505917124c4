/*
 * Consumes the pending credit document on the IO dispatcher, then clears it and switches the
 * screen to documents.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmPendingCreditDocument(
    pendingCreditDocument: MutableState<PendingCreditDocument?>,
    creditDocumentJournal: CreditDocumentJournal,
    screen: MutableState<String>
) {
    // Throws IllegalStateException when no document is pending.
    val pending = pendingCreditDocument.value
        ?: error("Required value was null.")
    withContext(Dispatchers.IO) {
        creditDocumentJournal.consume(pending)
    }
    // Reached only if consume does not throw.
    pendingCreditDocument.value = null
    screen.value = "documents"
}

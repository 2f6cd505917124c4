/*
 * Opens a document's PDF on the IO dispatcher with a busy flag set, reporting any failure's
 * message, or a fallback text, as an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDocumentPdf(
    busy: MutableState<Boolean>,
    document: DecaDocument,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            openPdfFile(document)
        }
    }.onFailure { failure ->
        showMessage(
            message,
            error,
            failure.message ?: "No se pudo abrir el PDF.",
            true
        )
    }
    // runCatching traps every throwable, cancellation included, so the busy flag is cleared even
    // when opening fails.
    setBusy(busy, false)
}

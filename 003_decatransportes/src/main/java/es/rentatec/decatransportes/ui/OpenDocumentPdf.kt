/*
 * Opens a document's PDF on the IO dispatcher, holding the busy flag during the load and showing a
 * message if it fails.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openDocumentPdf(
    busy: MutableState<Boolean>,
    document: TruckDocument,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            loadPdfFile(document)
        }
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudo abrir el PDF.", true)
    }
    // runCatching holds any exception, so this runs after success or failure.
    setBusy(busy, false)
}

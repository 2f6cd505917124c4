/*
 * Downloads and opens a document's PDF on the IO dispatcher, with busy set around the work and
 * failures shown as an error message.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDocumentPdf(busy: MutableState<Boolean>, d: DecaDocument, message: MutableState<String>, error: MutableState<Boolean>) {
    busy.value = true
    runCatching {
        // The file name uses the id and version, so each version gets its own name, e.g. id 7
        // version 2 gives DeCa-Viajeros-7-v2.pdf.
        withContext(Dispatchers.IO) { DesktopFiles.downloadAndOpenPdf(d.pdfUrl, "DeCa-Viajeros-${d.id}-v${d.version}.pdf") }
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudo abrir el PDF.", true)
    }
    busy.value = false
}

package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Descarga y abre el PDF de un documento: lleva [DocumentPdfDownload] al hilo IO, fija el `busy`
 * mientras corre y muestra el aviso de error si falla.
 */
internal class DocumentPdfOpen(
    private val busy: MutableState<Boolean>,
    private val document: TruckDocument,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>
) {
    suspend fun run() {
        busy.value = true
        // Failures are caught so busy is reset afterwards. A success shows no message, and the
        // File returned by the download is discarded.
        runCatching { withContext(Dispatchers.IO) { DocumentPdfDownload(document).run() } }
            .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el PDF.", true) }
        busy.value = false
    }
}

/*
 * Downloads and opens a document's PDF on the IO dispatcher, holding busy true meanwhile and
 * reporting any failure through the message state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.DecaDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun downloadPdfJob(
    busy: MutableState<Boolean>,
    d: DecaDocument,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            openPdfJob(d)
        }
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudo abrir el PDF.", true)
    }
    // Reached whether or not the download failed.
    busy.value = false
}

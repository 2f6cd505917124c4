/*
 * Loads one more page of documents off the main thread and appends it to the shared list. Progress
 * and outcome are reported through the busy, message and error states. Busy is set before the
 * request and cleared after it.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga la siguiente página (100) de documentos. */
suspend fun loadMoreDocuments(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    documents: MutableState<List<TruckDocument>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            fetchDocumentPage(api, token, company, documents)
        }
    }.onSuccess { next ->
        setDocuments(documents, currentDocuments(documents) + next)
        // An empty page adds nothing and tells the user no more documents remain.
        if (next.isEmpty()) showMessage(message, error, "No hay más documentos.")
    }.onFailure {
        // On failure the list stays unchanged. The exception's message is shown if it has one,
        // otherwise a fixed text.
        showMessage(message, error, it.message ?: "No se pudieron cargar más documentos.", true)
    }
    // runCatching keeps the exception, so busy is cleared after errors too.
    setBusy(busy, false)
}

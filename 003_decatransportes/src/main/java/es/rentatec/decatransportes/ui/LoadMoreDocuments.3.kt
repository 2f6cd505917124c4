/*
 * Loads the next page of up to 100 documents for one company and merges it into a shared list,
 * with the mutex making each load run after the previous one finishes. The request runs on the IO
 * dispatcher. Its result is applied only if the selected company and the list are the same as when
 * the load started. Failures other than cancellation show an error message, and the loading flag
 * is cleared in the finally block.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun loadMoreDocuments(
    documentsMutex: Mutex,
    targetCompanyId: Long,
    documents: MutableState<List<DecaDocument>>,
    api: DecaApiClient,
    token: String,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    loadingMoreDocuments: MutableState<Boolean>
) {
    try {
        documentsMutex.withLock {
            val documentsAtStart = readDocuments(documents)
            // The offset is the number of documents already held: with 250 loaded, the request
            // asks for up to 100 starting at 250.
            val offset = documentsAtStart.size
            runCatching {
                withContext(Dispatchers.IO) {
                    api.documentsPage(token, targetCompanyId, offset, 100)
                }
            }.onSuccess { page ->
                // Only apply the page if the company and the list did not change meanwhile
                if (readCompanyId(companyId) == targetCompanyId &&
                    readDocuments(documents) === documentsAtStart
                ) {
                    // The page goes first, so distinctBy keeps the page's copy of any id already
                    // held; the result is ordered by id, newest first.
                    val merged = (page + readDocuments(documents))
                        .distinctBy { document -> document.id }
                        .sortedByDescending { document -> document.id }
                    writeDocuments(documents, merged)
                    if (page.isEmpty()) {
                        showMessage(message, error, "No hay más documentos.")
                    }
                }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                // No error is shown if the user switched company during the request.
                if (readCompanyId(companyId) == targetCompanyId) {
                    showMessage(
                        message,
                        error,
                        failure.message ?: "No se pudieron cargar más documentos.",
                        true
                    )
                }
            }
        }
    } finally {
        // This runs even on cancellation, but is skipped when the selected company changed during
        // the load.
        if (readCompanyId(companyId) == targetCompanyId) {
            setLoadingMore(loadingMoreDocuments, false)
        }
    }
}

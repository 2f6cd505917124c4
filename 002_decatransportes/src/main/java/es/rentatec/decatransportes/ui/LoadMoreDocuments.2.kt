/*
 * Appends the next page of documents for one company into shared Compose state. The mutex
 * serialises loads, and each result is merged only if the company and list are unchanged since the
 * request. Failures show a message, and the loading flag is cleared afterwards.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class LoadMoreDocuments(
    private val documentsMutex: Mutex,
    private val targetCompanyId: Long,
    private val documents: MutableState<List<DecaDocument>>,
    private val api: DecaApiClient,
    private val token: String,
    private val companyId: MutableState<Long>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val loadingMoreDocuments: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            documentsMutex.withLock {
                // The snapshot's identity later shows whether another writer replaced the list
                // while the page was loading.
                val snapshot = documents.value
                runCatching {
                    withContext(Dispatchers.IO) {
                        // The number of documents already held is passed with the request.
                        loadDocumentPage(api, token, targetCompanyId, snapshot.size)
                    }
                }
                    .onSuccess { incoming ->
                        // Only merge if the company and the list are still the ones the page was requested for
                        if (companyId.value == targetCompanyId && documents.value === snapshot) {
                            // Incoming entries come first, so on a duplicate id they win. For
                            // example, held [5,4] plus incoming [4,3] gives [5,4,3].
                            documents.value = (incoming + documents.value).distinctBy { it.id }.sortedByDescending { it.id }
                            if (incoming.isEmpty()) showMessage(message, error, "No hay más documentos.")
                        }
                    }
                    .onFailure { t ->
                        if (t is CancellationException) throw t
                        if (companyId.value == targetCompanyId) {
                            // Errors for a company the user has left are dropped silently.
                            showMessage(message, error, t.message ?: "No se pudieron cargar más documentos.", isError = true)
                        }
                    }
            }
        } finally {
            // This runs even on cancellation or failure, but it leaves the flag alone once another
            // company is selected.
            if (companyId.value == targetCompanyId) loadingMoreDocuments.value = false
        }
    }

}

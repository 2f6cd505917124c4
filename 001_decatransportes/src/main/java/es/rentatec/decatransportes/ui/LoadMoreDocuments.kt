package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LoadMoreDocuments(
    private val documentsMutex: Mutex,
    private val targetCompanyId: Long,
    private val documentsState: MutableState<List<DecaDocument>>,
    private val api: DecaApiClient,
    private val token: String,
    private val companyIdState: MutableState<Long>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
                try {
                    // Holding the lock across the request stops two loads from reading the same
                    // offset and fetching one page twice.
                    documentsMutex.withLock {
                        val currentDocuments = documentsState.value
                        // The offset is the count already shown: with 100 documents loaded, the
                        // next page of 100 starts at 100.
                        val offset = currentDocuments.size
                        val result = scope.runCatching {
                            withContext(Dispatchers.IO) {
                                api.documentsPage(token, targetCompanyId, offset, 100)
                            }
                        }
                        val newDocuments = result.getOrNull()
                        // Merge only if the company and the list were not replaced while the page was loading
                        if (newDocuments != null && companyIdState.value == targetCompanyId && documentsState.value === currentDocuments) {
                            // Overlapping ids keep one entry each, and the list stays in
                            // descending id order.
                            documentsState.value = (newDocuments + documentsState.value)
                                .distinctBy { it.id }
                                .sortedByDescending { it.id }
                            if (newDocuments.isEmpty()) showMessage("No hay más documentos.")
                        }
                        // runCatching also captures cancellation, so it is rethrown here rather
                        // than shown as a load error.
                        result.exceptionOrNull()?.let { error ->
                            if (error is CancellationException) throw error
                            if (companyIdState.value == targetCompanyId) showMessage(error.message ?: "No se pudieron cargar más documentos.", true)
                        }
                    }
                } finally {
                    // This is left alone after a company switch, since the flag then belongs to
                    // the new company's load.
                    if (companyIdState.value == targetCompanyId) loadingMoreState.value = false
                }
    }

    private fun showMessage(text: String, isError: Boolean = false) {
        messageState.value = text
        errorState.value = isError
    }
}

/** The workspace's "load more" launches this: one page of 100 more documents for the target company. */
internal suspend fun fetchMoreDocuments(
    documentsMutex: Mutex,
    targetCompanyId: Long,
    documents: MutableState<List<DecaDocument>>,
    api: DecaApiClient,
    token: String,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    loadingMoreDocuments: MutableState<Boolean>,
) = coroutineScope {
    LoadMoreDocuments(documentsMutex, targetCompanyId, documents, api, token, companyId, message, error, loadingMoreDocuments)(this)
}

/**
 * The list after the 20-second refresh read the first page again: that page goes in front of the
 * sheets loaded. «Cargar más» asks for the page after as many sheets as the list holds, so the list
 * must run without a gap from the newest sheet: a full page whose oldest sheet is not loaded yet may
 * leave one, and then the list starts again from that page.
 */
internal fun withFirstPage(fresh: List<DecaDocument>, loaded: List<DecaDocument>): List<DecaDocument> {
    val reachesLoaded = fresh.size < 100 || loaded.any { it.id == fresh.minOf(DecaDocument::id) }
    // A loaded sheet that a sheet of the page replaces (a new version made elsewhere) is no longer in force.
    val replacedBy = fresh.filter { it.replacesDocumentId > 0L }.associate { it.replacesDocumentId to it.id }
    val kept = if (reachesLoaded) loaded.map { old -> replacedBy[old.id]?.let { old.copy(supersededById = it, isCurrent = false) } ?: old } else emptyList()
    return (fresh + kept).distinctBy { it.id }.sortedByDescending { it.id }
}

/*
 * Fetches another page of documents for a company on the IO dispatcher and appends it to the list
 * already in documentsState, setting the busy state around the request.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMoreDocuments(
    busyState: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    documentsState: MutableState<List<TruckDocument>>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    setBusy(busyState, true)
    runCatching {
        withContext(Dispatchers.IO) {
            loadDocuments(api, token, company, documentsState)
        }
    }.onSuccess { documents ->
        // Append the next page to what is already shown
        setDocuments(documentsState, currentDocuments(documentsState) + documents)
        // An empty page leaves the list as it was and tells the user there are no more documents,
        // without the err flag.
        if (documents.isEmpty()) {
            showMessage(messageState, errorState, "No hay más documentos.")
        }
    }.onFailure {
        showMessage(messageState, errorState, it.message ?: "No se pudieron cargar más documentos.", err = true)
    }
    // Runs after success or failure, so busy is always cleared.
    setBusy(busyState, false)
}

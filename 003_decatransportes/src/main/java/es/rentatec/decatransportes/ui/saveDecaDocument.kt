/*
 * Creates a document through the API. On success it puts the saved document at the head of the
 * shared list, marks the document it replaces as not current, clears the draft and revision, and
 * shows the documents screen. On failure it blocks further creation when the outcome is unclear,
 * then rethrows.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.api.TruckApiException
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDecaDocument(
    company: TruckCompanyAccess,
    uncertainCreate: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    request: CreateTruckDocumentRequest,
    documents: MutableState<List<TruckDocument>>,
    message: MutableState<String>,
    draft: MutableState<TruckDocument?>,
    revision: MutableState<TruckDocument?>,
    screen: MutableState<String>
) {
    // Throws IllegalStateException when the company lacks create access or an earlier create ended
    // in doubt.
    check(company.access.documentsCreate && !uncertainCreate.value)
    try {
        val saved = withContext(Dispatchers.IO) { api.createDocument(token, request) }
        // The saved document comes first, so distinctBy keeps it over any stale copy with the same
        // id.
        val merged = (listOf(saved) + documents.value.map { if (it.id == request.replacesDocumentId) it.copy(isCurrent = false) else it })
            .distinctBy { it.id }
        documents.value = merged
        message.value = "Hoja DeCa guardada. Ya puedes consultar su PDF y QR."
        draft.value = null
        revision.value = null
        screen.value = "documents"
    } catch (error: Exception) {
        // Cancellation is rethrown before the flag is set, so it never blocks creation.
        if (error is CancellationException) throw error
        // Only a 4xx other than 409 counts as a sure rejection. A 409, a 5xx or a non-API error
        // leaves the outcome open.
        val definitelyRejected = error is TruckApiException && error.status in 400..499 && error.status != 409
        // The server may have stored the document anyway, so further creation is blocked
        if (!definitelyRejected) {
            uncertainCreate.value = true
            screen.value = "documents"
        }
        throw error
    }
}

/*
 * Creates a standalone passenger DeCa document on the server and merges the result into shared
 * Compose state. On success the new document goes to the front of the list, the document it
 * replaces is marked not current, and the confirmation message, draft, revision and screen are
 * updated. On failure it decides whether a document may exist anyway. If so, it sets
 * uncertainCreate, which makes the first check refuse later calls, and then it rethrows.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creación de una hoja DeCa de viajeros.
private suspend fun createSoloDecaDocument(
    company: CompanyAccess,
    request: CreateDocumentRequest,
    uncertainCreate: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    documents: MutableState<List<DecaDocument>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
) {
    // Throws IllegalStateException if creating is not allowed, or if an earlier attempt left the
    // result unknown, so a possible duplicate is never sent.
    check(company.access.documentsCreate && !uncertainCreate.value)
    check(request.mobileServiceId == 0L) { "Este plan crea documentos independientes de la gestión de servicios." }
    try {
        val document = withContext(Dispatchers.IO) { createDocumentOnServer(api, token, request) }
        // A replacesDocumentId that matches no loaded id leaves the list unchanged.
        val replaced = documents.value.map { if (it.id == request.replacesDocumentId) it.copy(replacedByDocumentId = document.id, current = false) else it }
        // distinctBy keeps the first occurrence, so the fresh server copy wins over an existing
        // entry with the same id.
        documents.value = (listOf(document) + replaced).distinctBy { it.id }

        // El estado del aviso al conductor se añade al mensaje de confirmación.
        val notifyInfo = when (document.documentNotificationStatus) {
            "queued" -> " Aviso al conductor en preparación."
            "unavailable" -> " La hoja está guardada, pero no se pudo preparar el aviso al conductor."
            else -> ""
        }
        message.value = "Hoja DeCa guardada. Ya puedes consultar su PDF y QR.$notifyInfo"
        // The error flag is set only for "unavailable", even though the document itself was saved.
        if (document.documentNotificationStatus == "unavailable") error.value = true

        draft.value = null
        revision.value = null
        screen.value = "documents"
    } catch (exception: Exception) {
        // Cancellation is rethrown before classification, so a cancelled call never marks the
        // create as uncertain.
        if (exception is CancellationException) throw exception
        // Un rechazo estructurado del servidor (salvo 409) indica que la hoja no existe.
        // Cualquier otro fallo puede esconder una hoja ya creada; en ese caso se bloquea la nueva emisión.
        val rejectedBeforeCreation = exception is DecaApiException &&
            exception.structuredRejection &&
            exception.status != 409
        // Example: a structured 400 leaves the screen and flag unchanged, while a structured 409
        // or an unstructured failure blocks new creates.
        if (!rejectedBeforeCreation) {
            uncertainCreate.value = true
            screen.value = "documents"
        }
        throw exception
    }
}

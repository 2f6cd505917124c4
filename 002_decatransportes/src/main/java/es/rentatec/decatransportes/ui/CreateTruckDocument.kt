/*
 * Creates a truck document on the IO dispatcher and writes the outcome into Compose state. On
 * success, the new document goes first in the list, draft and revision are cleared and screen
 * becomes documents; on failure, a message is shown with the error flag set. busy is set for the
 * whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateTruckDocument(
    private val api: TruckApiClient,
    private val token: String,
    private val req: CreateTruckDocumentRequest,
) {
    fun run(): TruckDocument = api.createDocument(token, req)
}

internal suspend fun createTruckDocument(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    request: CreateTruckDocumentRequest,
    documents: MutableState<List<TruckDocument>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<TruckDocument?>,
    revision: MutableState<TruckDocument?>,
    screen: MutableState<String>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            CreateTruckDocument(api, token, request).run()
        }
    }.onSuccess { document ->
        documents.value = listOf(document) + documents.value
        // A positive replacesDocumentId, such as 7, picks the rectification text, while 0 or below
        // picks the generated-document text.
        showMessage(
            message,
            error,
            if (request.replacesDocumentId > 0L) "Rectificación DeCA creada correctamente." else "DeCA de mercancías generado correctamente."
        )
        draft.value = null
        revision.value = null
        screen.value = "documents"
    }.onFailure {
        // A cancellation clears busy and is rethrown, because the throw skips the reset at the
        // end.
        if (it is CancellationException) {
            busy.value = false
            throw it
        }
        showMessage(message, error, it.message ?: "No se pudo generar el DeCA.", true)
    }
    busy.value = false
}

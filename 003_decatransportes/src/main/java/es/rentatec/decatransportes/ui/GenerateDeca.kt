/*
 * Creates a DeCA through the API on the IO dispatcher and writes the outcome into caller-held
 * Compose state: on success the new document is prepended, draft and revision are cleared and the
 * screen becomes documents.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A replacesDocumentId above 0 (e.g. 42) selects the rectification message. Cancellation is
 * rethrown, after clearing busy, because runCatching would otherwise swallow it.
 */
internal suspend fun generateDeca(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    req: CreateTruckDocumentRequest,
    documents: MutableState<List<TruckDocument>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<TruckDocument?>,
    revision: MutableState<TruckDocument?>,
    screen: MutableState<String>
) { busy.value = true; val result = runCatching { withContext(Dispatchers.IO) { api.createDocument(token, req) } }; result.onSuccess { doc -> documents.value = listOf(doc) + documents.value; showMessage(message, error, if (req.replacesDocumentId > 0L) "Rectificación DeCA creada correctamente." else "DeCA de mercancías generado correctamente.", false); draft.value = null; revision.value = null; screen.value = "documents" }.onFailure { if (it is CancellationException) { busy.value = false; throw it }; showMessage(message, error, it.message ?: "No se pudo generar el DeCA.", true) }; busy.value = false }

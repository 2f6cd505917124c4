/*
 * Small helpers read and write Compose state holders for the support screen, and refreshSupport
 * uses the writers to load a company's support conversation: it raises the loading flag, clears
 * any earlier error, fetches on the IO dispatcher, then stores either the conversation or an error
 * text before lowering the flag.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SupportConversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors for the support screen (conversation, message, loading, sending
// and error) and the refresh routine that loads the support conversation.

private fun readConversation(state: MutableState<SupportConversation?>) = state.value

internal fun writeConversation(state: MutableState<SupportConversation>, value: SupportConversation) {
    state.value = value
}

private fun readMessage(state: MutableState<String>) = state.value

internal fun writeMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSending(state: MutableState<Boolean>) = state.value

internal fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>) = state.value

internal fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun refreshSupport(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    conversationState: MutableState<SupportConversation>
) {
    scope.launch {
        writeLoading(loading, true)
        // Clearing first keeps a stale error from an earlier attempt off screen while the new
        // request runs.
        writeError(error, null)
        // Only the API call moves to the IO dispatcher; state writes stay in the launching
        // context. A failure without a message shows the fixed fallback text.
        runCatching { withContext(Dispatchers.IO) { api.getSupportConversation(token, company.companyId) } }
            .onSuccess { value -> writeConversation(conversationState, value) }
            .onFailure { failure -> writeError(error, failure.message ?: "No se pudo cargar el soporte.") }
        // runCatching absorbs the failure, so this runs after success and failure alike.
        writeLoading(loading, false)
    }
}

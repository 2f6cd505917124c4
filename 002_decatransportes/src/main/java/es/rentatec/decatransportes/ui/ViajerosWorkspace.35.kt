/*
 * Keeps the support screen's state in Compose MutableState holders and updates it through small
 * typed read and write helpers. The refresh routine launches a coroutine that sets the loading and
 * error state, runs the API call off the caller's thread, then stores the conversation or an error
 * text.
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

/**
 * Each helper reads or writes one state holder's value, so callers name which piece of state they
 * touch.
 */
private fun MutableState<SupportConversation>.readConversation(): SupportConversation = value

private fun MutableState<SupportConversation>.writeConversation(value: SupportConversation) { this.value = value }

private fun MutableState<String>.readMessage(): String = value

private fun MutableState<String>.writeMessage(value: String) { this.value = value }

private fun MutableState<Boolean>.readLoading(): Boolean = value

private fun MutableState<Boolean>.writeLoading(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.readSending(): Boolean = value

private fun MutableState<Boolean>.writeSending(value: Boolean) { this.value = value }

private fun MutableState<String?>.readError(): String? = value

private fun MutableState<String?>.writeError(value: String?) { this.value = value }

// Loads the support conversation on the IO dispatcher and publishes either the result or an error message.
private fun CoroutineScope.rentaTecSupportScreenRefresh(
    loadingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    conversationDelegate: MutableState<SupportConversation>
) {
    // Runs in the receiver scope, so state writes stay on that scope's dispatcher and only the API
    // call moves to IO.
    launch {
        loadingDelegate.writeLoading(true)
        // Clears any earlier error before a new attempt, so an old message is not shown during
        // this load.
        errorDelegate.writeError(null)
        // On failure the previous conversation stays in place, and the fixed Spanish text is used
        // when the exception has no message.
        runCatching { withContext(Dispatchers.IO) { api.rentaTecSupportConversation(token, company) } }
            .onSuccess { conversationDelegate.writeConversation(it) }
            .onFailure { errorDelegate.writeError(it.message ?: "No se pudo cargar el soporte.") }
        // Runs after either branch, so loading ends whether the call succeeded or failed.
        loadingDelegate.writeLoading(false)
    }
}

package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import es.rentatec.decatransportes.util.shouldDiscardStoredSession

/**
 * Takes the session that sign-in or registration returned: its token is stored for the silent
 * restore at the next start, the e-mail for the form, and the session opens the workspace.
 */
internal fun acceptSession(
    error: MutableState<String?>,
    token: MutableState<String?>,
    session: MutableState<SessionPayload?>,
    email: String,
    payload: SessionPayload,
) {
    payload.token?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) }
    SessionStore.saveEmail(email)
    error.value = null
    token.value = payload.token
    session.value = payload
}

/**
 * Silent restore at start: the stored token is checked with the me fetch. me answers without the
 * token, so the stored one is put back into the session. Only a 401 drops the stored token; any
 * other failure keeps it for the next start and shows its message on the sign-in form.
 */
internal suspend fun restoreViajerosSession(
    error: MutableState<String?>,
    fetch: suspend (String) -> SessionPayload,
): SessionPayload? {
    val saved = SessionStore.token(ProductModule.VIAJEROS) ?: return null
    return runCatching { fetch(saved) }.fold(
        onSuccess = { it.copy(token = saved) },
        onFailure = { failure ->
            if (shouldDiscardStoredSession(failure)) SessionStore.clearToken(ProductModule.VIAJEROS)
            else error.value = failure.message ?: "No se pudo recuperar la sesión."
            null
        },
    )
}

/**
 * Logout: the stored token and the session are dropped at once; the server logout of the old
 * token runs afterwards and its failure is not reported.
 */
internal suspend fun endViajerosSession(
    api: DecaApiClient,
    token: MutableState<String?>,
    session: MutableState<SessionPayload?>,
) {
    val old = token.value
    SessionStore.clearToken(ProductModule.VIAJEROS)
    token.value = null
    session.value = null
    if (old != null) updateViajeroEntry(api, old) { client, value -> viajerosLogout(client, value) }
}

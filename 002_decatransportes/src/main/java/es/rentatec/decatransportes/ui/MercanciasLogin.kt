/*
 * Logs in for the MERCANCIAS module while driving UI state: the API login and the credential save
 * run on the IO dispatcher, then mercanciasAcceptSession receives the session, and any thrown
 * failure becomes the error message.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mercanciasLogin(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: TruckApiClient,
    email: String,
    password: String,
    token: MutableState<String?>,
    session: MutableState<TruckSession?>
) {
    busy.value = true
    error.value = null

    runCatching {
        withContext(Dispatchers.IO) { api.login(email, password) }
    }.mapCatching { truck ->
        withContext(Dispatchers.IO) {
            // Credentials are saved only after login succeeds; a throw here skips session
            // acceptance.
            SecureCredentialStore.save(ProductModule.MERCANCIAS, email, password)
        }
        mercanciasAcceptSession(error, token, session, email, truck)
    }.onFailure { err ->
        error.value = err.message ?: "No se pudo iniciar sesión."
    }

    // Reached even on failure, because runCatching absorbs the exceptions.
    busy.value = false
}

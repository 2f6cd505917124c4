/*
 * Signs in through loginViajeros on the IO dispatcher, then saves the credentials and hands the
 * result to acceptSession, raising busy and clearing error before the attempt.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun viajerosSignIn(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    email: String,
    password: String,
    token: MutableState<String?>,
    session: MutableState<SessionPayload?>,
) {
    busy.value = true
    error.value = null
    runCatching {
        withContext(Dispatchers.IO) { loginViajeros(api, email, password) }
    }.mapCatching { loggedIn ->
        withContext(Dispatchers.IO) { SecureCredentialStore.save(ProductModule.VIAJEROS, email, password) }
        acceptSession(error, token, session, email, loggedIn)
    }.onFailure { throwable -> error.value = throwable.message ?: "No se pudo iniciar sesión." }
    busy.value = false
}

/*
 * Creates a company account on the IO dispatcher and, if that call succeeds, saves the
 * registration email and password for the VIAJEROS module, then passes the result to acceptSession
 * along with the shared error, token and session states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun viajerosRegister(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    registration: CompanyRegistration,
    token: MutableState<String?>,
    session: MutableState<SessionPayload?>,
) {
    busy.value = true
    error.value = null
    runCatching {
        withContext(Dispatchers.IO) {
            api.registerCompany(
                ownerName = registration.ownerName,
                companyName = registration.companyName,
                taxId = registration.taxId,
                email = registration.email,
                password = registration.password,
            )
        }
    }.mapCatching { loggedIn ->
        withContext(Dispatchers.IO) {
            // Runs before acceptSession, so if saving fails, acceptSession is never called and the
            // failure reaches onFailure instead.
            SecureCredentialStore.save(ProductModule.VIAJEROS, registration.email, registration.password)
        }
        acceptSession(error, token, session, registration.email, loggedIn)
    }.onFailure { throwable -> error.value = throwable.message ?: "No se pudo crear la empresa." }
    busy.value = false
}

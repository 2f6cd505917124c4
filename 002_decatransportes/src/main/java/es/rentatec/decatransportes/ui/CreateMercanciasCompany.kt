/*
 * Registers a company over the truck API, saves its credentials, then accepts the returned
 * session, toggling the busy and error states around the sequence.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createMercanciasCompany(
    busy: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: TruckApiClient,
    registration: CompanyRegistration,
    tokenState: MutableState<String?>,
    sessionState: MutableState<TruckSession?>,
) {
    busy.value = true
    errorState.value = null
    runCatching {
        withContext(Dispatchers.IO) {
            registerCompany(api, registration)
        }
    }.mapCatching { session ->
        withContext(Dispatchers.IO) {
            // Runs only after registration succeeds; failures here or in accepting the session
            // also reach onFailure.
            saveRegistrationCredentials(registration)
        }
        mercanciasAcceptSession(errorState, tokenState, sessionState, registration.email, session)
    }.onFailure { error ->
        errorState.value = error.message ?: "No se pudo crear la empresa."
    }
    // Reached on success and failure alike.
    busy.value = false
}

/*
 * Runs the legal-acceptance request on the IO dispatcher and reports the result through Compose
 * state. The busy flag is raised for the whole call. On success the company list is replaced from
 * the refreshed session and a confirmation is shown; on failure the exception message, or a
 * fallback text, is shown as an error. Because runCatching absorbs the exception, busy is reset
 * after either outcome.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptLegalLaunch(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            acceptLegalRequest(api, token, company)
        }
    }.onSuccess { session ->
        // Only companies the user owns are kept after the session refresh
        companies.value = session.companies.filter { it.isOwner }
        showMessage(message, error, "Condiciones aceptadas correctamente.")
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudieron aceptar las condiciones.", true)
    }
    busy.value = false
}

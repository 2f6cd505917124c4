/*
 * Accepts a company's legal terms off the main thread and reloads the session, then refreshes the
 * shared company list and message states while the busy flag stays raised.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptTerms(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    companies: MutableState<List<TruckCompanyAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    // runCatching absorbs any thrown failure, so busy is cleared after either outcome.
    runCatching {
        withContext(Dispatchers.IO) {
            acceptLegalAndReload(api, token, company)
        }
    }.onSuccess { session ->
        companies.value = session.companies.filter { it.isOwner }
        showMessage(message, error, "Condiciones aceptadas correctamente.")
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudieron aceptar las condiciones.", true)
    }
    busy.value = false
}

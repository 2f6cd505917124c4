/*
 * Marks the UI busy, records the company's legal acceptance and reloads the session on the IO
 * dispatcher through acceptLegalAndReload, then publishes only owner companies with a success
 * message, or an error message on failure.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptConditions(
    busyState: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    companiesState: MutableState<List<TruckCompanyAccess>>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    setBusy(busyState, true)
    // Any exception from the IO block goes to onFailure, which shows its message or a fixed
    // fallback text.
    runCatching {
        withContext(Dispatchers.IO) {
            acceptLegalAndReload(api, token, company)
        }
    }.onSuccess { session ->
        // Only companies the user owns are kept
        val owners = session.companies.filter { it.isOwner }
        setCompanies(companiesState, owners)
        showMessage(messageState, errorState, "Condiciones aceptadas correctamente.")
    }.onFailure {
        showMessage(messageState, errorState, it.message ?: "No se pudieron aceptar las condiciones.", err = true)
    }
    // Runs after both outcomes, so the busy state is cleared on success and failure.
    setBusy(busyState, false)
}

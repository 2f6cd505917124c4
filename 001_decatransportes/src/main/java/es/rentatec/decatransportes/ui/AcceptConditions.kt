/*
 * Accepts the chosen company's conditions through the API on the IO dispatcher and reports the
 * result through the caller's setters. The busy flag is on for the call and off afterwards.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptConditions(
    setBusy: (Boolean) -> Unit,
    setCompanies: (List<CompanyAccess>) -> Unit,
    setMessage: (String) -> Unit,
    setError: (Boolean) -> Unit,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) {
    setBusy(true)
    runCatching {
        withContext(Dispatchers.IO) { api.acceptCompanyConditions(token, company) }
    }.onSuccess { session ->
        setCompanies(session.companies.filter { it.isOwner })
        showMessage(setMessage, setError, "Condiciones aceptadas correctamente.")
    }.onFailure { error ->
        showMessage(setMessage, setError, error.message ?: "No se pudieron aceptar las condiciones.", true)
    }
    // Runs after both success and failure, because runCatching turns a thrown error into a failure
    // result.
    setBusy(false)
}

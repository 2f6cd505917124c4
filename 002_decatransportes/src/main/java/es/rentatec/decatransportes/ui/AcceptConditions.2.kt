/*
 * Accepts a company's conditions on the server, then reloads the user profile to refresh the list
 * of owned companies, reporting progress and outcome through Compose state holders.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptConditions(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            val response = api.acceptCompanyConditions(token, company.companyId)
            // A non-ok response throws IllegalArgumentException with a Spanish message picked from
            // the error code, and onFailure then shows it. For example, "company_not_found" sets
            // the not-found text and error to true.
            require(response.ok) {
                when (response.error) {
                    "company_not_found" -> "La empresa no existe o no pertenece a tu cuenta."
                    "conditions_not_found" -> "Condiciones no encontradas."
                    else -> "No se pudieron aceptar las condiciones."
                }
            }
            // Runs only after acceptance succeeds, and its result becomes the value passed to
            // onSuccess.
            api.fetchMe(token)
        }
    }.onSuccess { me ->
        companies.value = me.companies.filter { it.isOwner }
        message.value = "Condiciones aceptadas correctamente."
        error.value = false
    }.onFailure { e ->
        message.value = e.message ?: "No se pudieron aceptar las condiciones."
        error.value = true
    }
    // Cleared after either outcome.
    busy.value = false
}

/*
 * Adds a driver to the company in the background and reports the result through Compose state that
 * the caller's UI reads. It also sets a busy flag while the call runs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addDriverAndReport(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    name: String,
    email: String,
    messageState: MutableState<String?>,
    errorState: MutableState<Boolean>,
    reloadKey: MutableIntState,
) {
    busy.value = true
    runCatching {
        // The API call runs on the IO dispatcher. runCatching turns any thrown error into the
        // failure branch, so busy is still cleared afterwards.
        withContext(Dispatchers.IO) {
            api.addDriver(token, company.companyId, name, email)
        }
    }.onSuccess { result ->
        messageState.value = result.message
        errorState.value = false
        // Only a success increments this counter, which signals anything keyed on it to reload.
        reloadKey.intValue += 1
    }.onFailure { error ->
        messageState.value = error.message ?: "No se pudo añadir el camionero."
        errorState.value = true
    }
    busy.value = false
}

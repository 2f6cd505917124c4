/*
 * Adds a driver to a company through the API on the IO dispatcher. On success it shows the
 * server's message and bumps a reload counter; on failure it shows the failure as an error. The
 * busy flag is set for the whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addDriverAndReload(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    name: String,
    email: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    runCatching { withContext(Dispatchers.IO) { api.addDriver(token, company.companyId, name, email) } }.onSuccess { result ->
        showMessage(message, error, result.message)
        // Only a successful add changes the key, so 3 becomes 4; a failed add leaves it as it was.
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure { failure ->
        showMessage(message, error, failure.message ?: "No se pudo añadir el camionero.", true)
    }
    busy.value = false
}

/*
 * Renames a company's driver, found by its membership id, through the API off the main thread. On
 * success it shows the result message and bumps a reload counter; on failure it shows the failure
 * flagged as an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateDriverAndReload(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    name: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    // runCatching sends any thrown failure to the onFailure branch, so the busy flag below is
    // reset in both cases.
    runCatching { withContext(Dispatchers.IO) { api.updateDriver(token, company.companyId, driver.membershipId, name) } }.onSuccess { result ->
        showMessage(message, error, result.message)
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure { failure ->
        showMessage(message, error, failure.message ?: "No se pudo actualizar el camionero.", true)
    }
    busy.value = false
}

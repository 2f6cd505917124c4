/*
 * Both functions flip a driver membership's active flag by sending the negation of the driver's
 * current value, so the driver passed in must hold the current state. Each raises busy around the
 * IO-dispatched call, shows the API message or a fallback error, and on success increments
 * reloadKey. One function writes to shared message and error states, the other reports through a
 * callback.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleDriverActive(busy: MutableState<Boolean>, api: TruckApiClient, token: String, company: TruckCompanyAccess, driver: TruckDriver, message: MutableState<String>, error: MutableState<Boolean>, reloadKey: MutableIntState) {
    busy.value = true
    // The new value comes from the snapshot passed in, not from the server: if driver.active is
    // true, false is sent.
    runCatching { withContext(Dispatchers.IO) { api.setDriverActive(token, company.companyId, driver.membershipId, !driver.active) } }
        .onSuccess { showMessage(message, error, it.message); reloadKey.intValue = reloadKey.intValue + 1 }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo cambiar el estado.", true) }
    busy.value = false
}

/**
 * Same name as the public function but takes no UI state; changeDriverActive calls this one for
 * the API request.
 */
private suspend fun toggleDriverActive(
    api: TruckApiClient,
    accessToken: String,
    company: TruckCompanyAccess,
    driver: TruckDriver
) = api.setDriverActive(accessToken, company.companyId, driver.membershipId, !driver.active)

/**
 * Flips a driver's active state on the IO dispatcher, reports the outcome and bumps the reload key
 * on success. The busy flag is raised for the whole operation.
 */
internal suspend fun changeDriverActive(
    api: TruckApiClient,
    accessToken: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    busy: MutableState<Boolean>,
    reloadKey: MutableIntState,
    showMessage: (String, Boolean) -> Unit
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) { toggleDriverActive(api, accessToken, company, driver) }
    }.onSuccess {
        showMessage(it.message, false)
        // The counter goes up only on success, for example from 3 to 4, so a failed call changes
        // nothing.
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure {
        showMessage(it.message ?: "No se pudo cambiar el estado.", true)
    }
    busy.value = false
}

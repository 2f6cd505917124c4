package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun updateDriver(
    api: TruckApiClient,
    accessToken: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    name: String
) = api.updateDriver(accessToken, company.companyId, driver.membershipId, name)

/**
 * Renames a driver on the IO dispatcher, reports the outcome and bumps the reload key on success.
 * The busy flag is raised for the whole operation.
 */
internal suspend fun updateDriverName(
    api: TruckApiClient,
    accessToken: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    name: String,
    busy: MutableState<Boolean>,
    reloadKey: MutableIntState,
    showMessage: (String, Boolean) -> Unit
) {
    busy.value = true
    // runCatching captures every throwable from the call, so the busy flag is cleared on both
    // success and failure.
    runCatching {
        withContext(Dispatchers.IO) { updateDriver(api, accessToken, company, driver, name) }
    }.onSuccess {
        showMessage(it.message, false)
        // Only a success changes the key; the new value makes anything keyed on reloadKey run
        // again.
        reloadKey.intValue = reloadKey.intValue + 1
    }.onFailure {
        // A throwable's message can be null, hence the fixed fallback text.
        showMessage(it.message ?: "No se pudo actualizar el camionero.", true)
    }
    busy.value = false
}

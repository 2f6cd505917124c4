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
    // Sends the inverse of driver.active. Only success increments reloadKey; failure shows the
    // fallback text when the exception has no message.
    runCatching { withContext(Dispatchers.IO) { api.setDriverActive(token, company.companyId, driver.membershipId, !driver.active) } }
        .onSuccess { showMessage(message, error, it.message); reloadKey.intValue = reloadKey.intValue + 1 }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo cambiar el estado.", true) }
    // Reached after either outcome because runCatching absorbs any exception.
    busy.value = false
}

/*
 * Requests a new driver access invite from the API on the IO dispatcher, opens the returned URL
 * when one is present, and reports the outcome through showMessage; busy stays raised for the
 * whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun regenerateDriverInvite(busy: MutableState<Boolean>, api: TruckApiClient, token: String, company: TruckCompanyAccess, driver: TruckDriver, message: MutableState<String>, error: MutableState<Boolean>) {
    busy.value = true
    runCatching { withContext(Dispatchers.IO) { api.regenerateDriverInvite(token, company.companyId, driver.membershipId) } }
        .onSuccess { it.inviteUrl?.let(DesktopFiles::openUrl); showMessage(message, error, it.message) }
        .onFailure {
            // Cancellation is caught by runCatching too, so it clears busy and is rethrown rather
            // than shown as an error message.
            if (it is CancellationException) { busy.value = false; throw it }
            showMessage(message, error, it.message ?: "No se pudo generar el acceso.", true)
        }
    busy.value = false
}

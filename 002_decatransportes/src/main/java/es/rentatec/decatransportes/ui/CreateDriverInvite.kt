/*
 * Regenerates a driver's invite off the main thread, stores the recipient address with the
 * returned link, and reports the outcome through the shared message states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createDriverInvite(
    busy: MutableState<Boolean>, api: DecaApiClient, token: String, company: CompanyAccess, driver: DriverAccess,
    driverInvite: MutableState<Pair<String, String>?>, messageState: MutableState<String>, error: MutableState<Boolean>
) {
    busy.value = true
    // runCatching turns any thrown exception into a failure result, so busy is still reset below.
    val result = runCatching { withContext(Dispatchers.IO) { requestDriverInvite(api, token, company, driver) } }
    result.onSuccess { response ->
        response.inviteUrl?.let {
            // A blank pendingEmail falls back to email, and a null inviteUrl leaves driverInvite
            // unchanged.
            driverInvite.value = (driver.pendingEmail.ifBlank { driver.email }) to it
        }
        showMessage(messageState, error, response.message)
    }
    result.onFailure { viewError -> showMessage(messageState, error, viewError.message ?: "No se pudo generar el acceso.", true) }
    busy.value = false
}

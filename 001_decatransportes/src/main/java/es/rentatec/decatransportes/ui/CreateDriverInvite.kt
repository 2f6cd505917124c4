/*
 * Asks the API to regenerate a driver's access invite. When a link comes back, it stores the link
 * with the recipient e-mail for the UI to show. The busy flag brackets the call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createDriverInvite(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) { api.regenerateDriverInvite(
            token, company.companyId, d.membershipId) }
    }.onSuccess { result ->
        // Pair of (recipient e-mail, invite link); pending e-mail wins over the current one
        result.inviteUrl?.let { driverInvite.value =
            (d.pendingEmail.ifBlank { d.email } to it) }
        // The server message is shown even when no invite URL was returned.
        showMessage(message, error, result.message)
    }.onFailure {
        // Cancellation is rethrown so the coroutine still stops, and busy is cleared first because
        // the last line would otherwise be skipped.
        if (it is CancellationException) { busy.value = false; throw it }
        // Other failures show the exception text, or a fixed fallback when it has none, marked as
        // an error.
        showMessage(message, error, it.message ?: "No se pudo generar el acceso.", true)
    }
    busy.value = false
}

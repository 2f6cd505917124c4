/*
 * Regenerates a driver's invite on the IO dispatcher while busy is set. On success it stores the
 * driver's address and the invite link in driverInvite, and it reports either outcome through
 * message and error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun driverInviteGeneration(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            regenerateInvite(api, token, company, d)
        }
    }.onSuccess { result ->
        result.inviteUrl?.let { inviteUrl ->
            // Prefer the pending address; fall back to the confirmed one
            val address = d.pendingEmail.ifBlank { d.email }
            setDriverInvite(driverInvite, address to inviteUrl)
        }
        // This runs even when the result has no inviteUrl, and in that case driverInvite keeps its
        // previous value.
        showMessage(message, error, result.message)
    }.onFailure { caught ->
        showMessage(message, error, caught.message ?: "No se pudo generar el acceso.", true)
    }
    // This line is reached after success and after failure, because runCatching holds the
    // exception.
    setBusy(busy, false)
}

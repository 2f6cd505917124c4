/*
 * Sends an edited driver's name, DNI and email to the API on the IO dispatcher while the busy flag
 * is raised, then reports the outcome through the shared message and error states. On success it
 * stores any returned invite URL against the new email and asks reloadSafely to refresh the
 * operations data, forwarding the scope, mutex and save-tracking states that reloadSafely needs.
 * Cancellation clears busy and is rethrown, while any other failure is shown as an error message.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Most parameters are not read here and are only forwarded to reloadSafely, so all of these states
 * belong to the caller.
 */
private suspend fun saveDriver(
    email: String,
    driver: DriverAccess,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String?,
    company: CompanyAccess,
    name: String,
    dni: String,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
) {
    busy.value = true
    // A pending (unconfirmed) address takes precedence over the current one.
    val previousEmail = driver.pendingEmail.ifBlank { driver.email }
    // A difference only in capitalisation counts as unchanged, so the API is told the email did
    // not change and no new confirmation is requested for that edit.
    val emailChanged = !email.equals(previousEmail, ignoreCase = true)
    // Any exception from the update other than cancellation becomes an error message and is not passed to the caller.
    runCatching {
        withContext(Dispatchers.IO) {
            api.updateDriver(token, company.companyId, driver.membershipId, name, dni, email, emailChanged)
        }
    }.onSuccess { result ->
        result.inviteUrl?.let { driverInvite.value = email to it }
        showMessage(message, error, result.message)
        // Runs only after a successful update, so a failed edit never triggers a reload.
        reloadSafely(
            scope,
            snapshotConflict,
            showSnapshotConflictDialog,
            busy,
            message,
            error,
            databaseReadyCompanyId,
            companyId,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            reloadKey,
            true,
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) {
            // Cleared here because the rethrow skips the final reset below, which would otherwise
            // leave the busy flag stuck on.
            busy.value = false
            throw throwable
        }
        // Falls back to a fixed Spanish message when the exception carries none.
        showMessage(message, error, throwable.message ?: "No se pudo actualizar el conductor.", isError = true)
    }
    // Reached on both outcomes because runCatching keeps a failure other than cancellation from skipping it.
    busy.value = false
}

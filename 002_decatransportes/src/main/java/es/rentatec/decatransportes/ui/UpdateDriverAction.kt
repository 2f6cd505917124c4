/*
 * Hands a driver's edited name, DNI and e-mail to saveDriverChanges on the IO dispatcher. It then
 * reports the outcome through shared Compose state and, on success, reloads through reloadSafely.
 * The busy flag brackets the whole call. The e-mail change check is passed into the save, and any
 * returned invite link is paired with the new e-mail.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private suspend fun updateDriverAction(scope: CoroutineScope, email: String, driver: DriverAccess, busy: MutableState<Boolean>, api: DecaApiClient, token: String, company: CompanyAccess, name: String, dni: String, driverInvite: MutableState<Pair<String, String>?>, message: MutableState<String?>, error: MutableState<Boolean>, snapshotConflict: MutableState<Boolean>, showSnapshotConflictDialog: MutableState<Boolean>, databaseReadyCompanyId: MutableLongState, companyId: MutableState<Long?>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData>, saveMutex: Mutex, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView>, reservationRetryKey: MutableIntState, reloadKey: MutableIntState) {
    // Set before any work and cleared only after the save and its success or failure handling
    // finish.
    busy.value = true
    // A pending e-mail takes precedence over the confirmed one when detecting a change
    val oldEmail = driver.pendingEmail.ifBlank { driver.email }
    val emailChanged = !email.equals(oldEmail, ignoreCase = true)
    // runCatching turns any thrown exception into the failure branch, which shows the exception
    // text or a fallback flagged as an error. A non-null inviteUrl is stored with the new e-mail
    // before the message and reload.
    runCatching { withContext(Dispatchers.IO) { saveDriverChanges(api, token, company, driver, name, dni, email, emailChanged) } }.onSuccess { result -> result.inviteUrl?.let { driverInvite.value = email to it }; showMessage(message, error, result.message); reloadSafely(scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey, true) }.onFailure { showMessage(message, error, it.message ?: "No se pudo actualizar el conductor.", true) }
    // Reached on both outcomes because runCatching does not rethrow.
    busy.value = false
}

/*
 * Runs a subscription update for one company on the IO dispatcher, then applies the result to
 * Compose state and reloads the screen data. The busy flag is raised for the whole sequence. A
 * success narrows the company list and shows the server's message before calling reloadSafely. A
 * failure shows an error message instead. The many state holders and the save mutex are passed
 * straight through to reloadSafely.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Must be called from a coroutine because it suspends for the network call. Its caller must supply
 * the same holders and mutex that the rest of the screen uses.
 */
private suspend fun subscriptionUpdateAction(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    // Raised before the request so the UI can treat the whole update-and-reload sequence as one
    // busy period.
    busy.value = true
    runCatching {
        // Only the updateSubscription call runs off the main thread. The state writes that follow
        // run back in the caller's context.
        withContext(Dispatchers.IO) {
            updateSubscription(api, token, company)
        }
    }.onSuccess { (responseMessage, data) ->
        companies.value = data.companies.filter { it.isOwner }
        showMessage(message, error, responseMessage)
        // showMessageOnError is true, so a failed reload is also reported to the user.
        reloadSafely(
            scope = scope,
            snapshotConflict = snapshotConflict,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            busy = busy,
            message = message,
            error = error,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            lastSavedData = lastSavedData,
            opsData = opsData,
            saveMutex = saveMutex,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            reloadKey = reloadKey,
            showMessageOnError = true
        )
    }.onFailure {
        // If the exception has no message, the fixed Spanish fallback text is shown. The trailing
        // true marks the message as an error.
        showMessage(message, error, it.message ?: "No se pudo actualizar la suscripción.", true)
    }
    // runCatching turns exceptions from the update into a failure result, so this line runs after
    // either branch.
    busy.value = false
}

/*
 * Refreshes a company's subscription status through the API and then reloads the workspace state.
 * The function raises the shared busy flag and runs two API calls on the IO dispatcher. On success
 * it keeps only owner companies, shows the returned result and passes the full set of workspace
 * state holders to reloadSafely. On failure it shows the exception text, or a fixed Spanish
 * fallback, flagged as an error.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

private suspend fun refreshSubscription(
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
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    busy.value = true
    // Any exception from either call lands in onFailure. If the status refresh succeeds but the
    // session call throws, the company list is left unchanged and no reload happens.
    runCatching {
        withContext(Dispatchers.IO) {
            val verifiedResult = api.refreshCompanyStatus(token)
            // The session is read only after the status refresh returns, so the company list comes
            // from a call made after that refresh.
            val verifiedSession = api.session(token)
            verifiedResult to verifiedSession
        }
    }.onSuccess { (result, session) ->
        companies.value = session.companies.filter { it.isOwner }
        showMessage(message, error, result)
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
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            reloadKey = reloadKey,
            true
        )
    }.onFailure { throwable ->
        showMessage(message, error, throwable.message ?: "No se pudo actualizar la suscripción.", true)
    }
    // Runs on both paths because runCatching keeps exceptions from skipping past this line.
    busy.value = false
}

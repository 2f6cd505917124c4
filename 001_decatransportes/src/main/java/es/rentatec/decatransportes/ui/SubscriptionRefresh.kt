/*
 * Refreshes the user's subscription and session, then reloads the company's passenger data. A
 * caller creates one instance holding the shared state, the save mutex and the reload counters,
 * then calls the suspending run. run fetches on the IO dispatcher, replaces the owned-company
 * list, reports the outcome through message and error, and hands its held references to
 * reloadSafely. A failed sync is shown as an error message rather than thrown.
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
 * Holds references, not copies, so writes made in run and by reloadSafely land in the same holders
 * its creator passed in.
 */
internal class SubscriptionRefresh(
    private val busy: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val companies: MutableState<List<CompanyAccess>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snapshotConflict: MutableState<Boolean>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val reloadKey: MutableIntState
) {
    suspend fun run() {
        // busy is raised before the network call and stays true for the whole sync and reload.
        busy.value = true
        runCatching {
            // Only the sync and the session read run on the IO dispatcher; the state writes below
            // happen back in the caller's context.
            withContext(Dispatchers.IO) {
                // Yields a pair that the success handler destructures into the message text and
                // the session whose company list is filtered.
                syncSubscriptionAndMe(api, token, company)
            }
        }.onSuccess { (msg, session) ->
            // Only companies the user owns are kept
            companies.value = session.companies.filter { it.isOwner }
            // The sync's own message is shown with showMessage's default fourth argument, while
            // the failure branch passes true.
            showMessage(message, error, msg)
            // Reload happens only after a successful sync; on failure opsData and lastSavedData
            // are not touched here.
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
                true
            )
        }.onFailure { e ->
            showMessage(
                message,
                error,
                e.message ?: "No se pudo actualizar la suscripci\u00f3n.",
                true
            )
        }
        // Runs once onSuccess or onFailure has finished, so busy drops only after reloadSafely
        // returns or the error is shown.
        busy.value = false
    }
}

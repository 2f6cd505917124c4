package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Draws the subscription status section: the database sync bar when the company
// subscription is active, and a plain label otherwise.
@Composable
private fun SubscriptionStatusSection(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    saveRetryKey: MutableIntState,
    scope: CoroutineScope,
    lastSavedData: MutableState<OperationsData?>,
    opsData: MutableState<OperationsData>,
    reservationView: MutableState<ReservationViewMode>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<String?>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    companyId: MutableState<Long>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    statusModifier: Modifier,
    compactStatus: Boolean
) {
    if (company.subscriptionActive) {
        // Reading through delegates in the body makes this section recompose when the save state
        // or the last save time changes.
        val currentSaveState by saveState
        val currentLastSavedTime by lastSavedTime
        // The callbacks read the state holders when clicked, not at composition, so they act on
        // the current company and conflict flag.
        DatabaseSyncBar(
            saveState = currentSaveState,
            lastSavedTime = currentLastSavedTime,
            onSaveNow = {
                when {
                    // While a snapshot conflict is flagged, the save button only reopens the
                    // conflict dialog. Neither a save retry nor a reload starts until the conflict
                    // is resolved.
                    snapshotConflict.value -> showSnapshotConflictDialog.value = true
                    // A save retry is requested only when the ready database belongs to the
                    // selected company. Any other case, such as a different company or nothing
                    // loaded yet, falls through to a reload.
                    databaseReadyCompanyId.longValue == companyId.value -> saveRetryKey.intValue += 1
                    else -> reloadSafely(
                        scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error,
                        databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
                        quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState,
                        lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
                        reloadKey
                    )
                }
            },
            onReloadDatabase = {
                reloadSafely(
                    scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error,
                    databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex,
                    quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState,
                    lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
                    reloadKey
                )
            },
            modifier = statusModifier,
            compact = compactStatus
        )
    } else {
        // Without an active subscription, no save or reload action is offered.
        Text(
            text = "Empresa y suscripción",
            color = TextMuted,
            fontSize = 12.sp,
            modifier = statusModifier
        )
    }
}

/*
 * Hands a fixed set of workspace state holders, a save mutex, an API client and a token,
 * unchanged, to viajerosWorkspaceBeforeQuoteAcceptance, so callers can run that step through this
 * single suspend entry point.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.sync.Mutex

/**
 * Each argument goes by name to the parameter of the same name, so reordering either signature
 * cannot swap two same-typed values such as the Boolean states. The state holders and the Mutex
 * are passed as references, so any writes the callee makes through them reach the caller. The
 * callee's result becomes this function's result.
 */
@Suppress("LongParameterList")
internal suspend fun viajerosWorkspaceBeforeQuoteAcceptanceStep(
    busy: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
) = viajerosWorkspaceBeforeQuoteAcceptance(
    busy = busy,
    quoteAcceptanceInFlight = quoteAcceptanceInFlight,
    snapshotConflict = snapshotConflict,
    databaseReadyCompanyId = databaseReadyCompanyId,
    companyId = companyId,
    showSnapshotConflictDialog = showSnapshotConflictDialog,
    lastSavedData = lastSavedData,
    opsData = opsData,
    saveMutex = saveMutex,
    collaboratorTransferPaused = collaboratorTransferPaused,
    api = api,
    token = token,
    saveState = saveState,
    lastSavedTime = lastSavedTime,
    databaseSaveWarningShown = databaseSaveWarningShown,
    reservationView = reservationView,
    reservationRetryKey = reservationRetryKey,
)

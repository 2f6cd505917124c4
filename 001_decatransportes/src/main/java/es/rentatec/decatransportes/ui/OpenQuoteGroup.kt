/*
 * Opens a group of quote services by handing every dependency and Compose state, unchanged, to
 * openQuoteService, with a fixed 0L inserted before groupId and ids. The states are the caller's
 * own objects, not copies, so any writes openQuoteService makes to them reach the caller's UI
 * directly. Both calls are suspend, so the caller's coroutine waits for the whole service-opening
 * flow.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.sync.Mutex

/**
 * Whatever openQuoteService returns is passed back as-is. The 0L goes in the parameter slot just
 * before groupId, so argument order must stay in step with openQuoteService.
 */
private suspend fun openQuoteGroup(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    companyId: MutableState<Long>,
    databaseReadyCompanyId: MutableLongState,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
    serviceSeed: MutableState<PassengerService>,
    circuitSeed: MutableState<CircuitEditSeed>,
    screen: MutableState<String>,
    groupId: Long,
    ids: List<Long>
) = openQuoteService(
    initialSession,
    token,
    saveMutex,
    quoteAcceptanceInFlight,
    busy,
    lastSavedData,
    opsData,
    companyId,
    databaseReadyCompanyId,
    api,
    currentQuoteIdentity,
    saveState,
    snapshotConflict,
    reservationRetryKey,
    serviceSeed,
    circuitSeed,
    screen,
    0L,
    groupId,
    ids
)

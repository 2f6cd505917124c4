/*
 * Forwards a quote-opening request to openQuoteService, passing every argument through unchanged
 * and adding no logic of its own. The session, token, API client and quote id are passed as plain
 * values. The other arguments are Compose state holders and a save Mutex owned by the caller, so
 * any writes the callee makes land directly in the caller's state.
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
 * Several parameters share a type, such as busy and quoteAcceptanceInFlight, which are both
 * MutableState<Boolean>.
 */
private suspend fun openQuoteServiceAction(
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
    serviceSeed: MutableState<PassengerService?>,
    circuitSeed: MutableState<CircuitEditSeed?>,
    screen: MutableState<String>,
    quoteId: Long
) {
    // Each argument is bound by name, so reordering openQuoteService's parameters cannot silently
    // swap two state holders of the same type.
    openQuoteService(
        initialSession = initialSession,
        token = token,
        saveMutex = saveMutex,
        quoteAcceptanceInFlight = quoteAcceptanceInFlight,
        busy = busy,
        lastSavedData = lastSavedData,
        opsData = opsData,
        companyId = companyId,
        databaseReadyCompanyId = databaseReadyCompanyId,
        api = api,
        currentQuoteIdentity = currentQuoteIdentity,
        saveState = saveState,
        snapshotConflict = snapshotConflict,
        reservationRetryKey = reservationRetryKey,
        serviceSeed = serviceSeed,
        circuitSeed = circuitSeed,
        screen = screen,
        quoteId = quoteId
    )
}

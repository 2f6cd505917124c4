/*
 * Opens a stored quote by forwarding the caller's session, save lock, state holders and quote id
 * to openQuoteService in the same order, adding no logic of its own.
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
 * Every argument is passed by position, so this parameter order must match the first parameters of
 * openQuoteService; swapping two holders of the same type, such as busy and
 * quoteAcceptanceInFlight, would still compile but update the wrong state.
 */
internal suspend fun openQuote(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    companyId: MutableState<Long?>,
    databaseReadyCompanyId: MutableLongState,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
    serviceSeed: MutableState<PassengerService?>,
    circuitSeed: MutableState<CircuitEditSeed?>,
    screen: MutableState<String>,
    quoteId: Long,
) {
    // The remaining parameters of openQuoteService keep their defaults.
    openQuoteService(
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
        quoteId,
    )
}

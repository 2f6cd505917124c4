/*
 * Provides an internal suspend entry point for refreshing after a quote is accepted, forwarding
 * every argument unchanged and in the same order to refreshAfterQuoteAcceptance.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.sync.Mutex

/**
 * The Compose state holders are passed as references, so anything refreshAfterQuoteAcceptance
 * writes to them, such as saveState or snapshotConflict, is visible to the caller's UI.
 */
internal suspend fun quoteAcceptanceRefresh(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    companyId: MutableState<Long>,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String?>>,
    opsData: MutableState<PassengerOpsData?>,
    lastSavedData: MutableState<PassengerOpsData?>,
    databaseReadyCompanyId: MutableLongState,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
) {
    // Arguments are positional, so a new or reordered parameter must match
    // refreshAfterQuoteAcceptance's signature exactly; states of the same type, such as opsData
    // and lastSavedData, could be swapped without a compile error.
    refreshAfterQuoteAcceptance(
        initialSession,
        token,
        saveMutex,
        quoteAcceptanceInFlight,
        companyId,
        api,
        currentQuoteIdentity,
        opsData,
        lastSavedData,
        databaseReadyCompanyId,
        saveState,
        snapshotConflict,
        reservationRetryKey,
    )
}

/*
 * Refreshes editor state after a quote has been accepted, handing all the work to
 * refreshAfterQuoteAcceptance. It adds no logic of its own. The session, token, save mutex,
 * in-flight flag, company id, quote identity, operations data and save status all come from the
 * caller, so the refresh acts on the same shared state the editor reads.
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

private suspend fun refreshAfterQuoteAcceptanceJob(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    companyId: MutableState<Long>,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState
) {
    // Arguments follow the parameter order exactly, so reordering either list means updating both.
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
        reservationRetryKey
    )
}

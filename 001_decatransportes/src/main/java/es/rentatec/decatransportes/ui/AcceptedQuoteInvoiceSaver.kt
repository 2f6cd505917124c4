/*
 * Passes a request to save the invoice for an accepted quote on to prepareAcceptedQuoteInvoice and
 * does nothing else. The quote and service ids, the session token and the API client go along with
 * the caller's Compose state holders, mutex and screen flags. These are the same objects the
 * caller holds, so whatever the callee writes into them is what the caller's UI reads afterwards.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.sync.Mutex

/**
 * Because it is private, only code in this file can call it. It suspends for as long as
 * prepareAcceptedQuoteInvoice runs and returns nothing.
 */
private suspend fun saveAcceptedQuoteInvoice(
    initialSession: SessionPayload,
    quoteId: Long,
    serviceId: Long,
    token: String,
    companyId: MutableState<Long>,
    busy: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>,
    invoiceComposerOpen: MutableState<Boolean>,
    screen: MutableState<String>
) {
    // Every argument is passed by name, so reordering either signature cannot swap two values of
    // the same type. Examples are quoteId and serviceId, both Long, or the many
    // MutableState<Boolean> flags.
    prepareAcceptedQuoteInvoice(
        initialSession = initialSession,
        token = token,
        companyId = companyId,
        busy = busy,
        quoteAcceptanceInFlight = quoteAcceptanceInFlight,
        snapshotConflict = snapshotConflict,
        databaseReadyCompanyId = databaseReadyCompanyId,
        showSnapshotConflictDialog = showSnapshotConflictDialog,
        lastSavedData = lastSavedData,
        opsData = opsData,
        saveMutex = saveMutex,
        collaboratorTransferPaused = collaboratorTransferPaused,
        api = api,
        saveState = saveState,
        lastSavedTime = lastSavedTime,
        databaseSaveWarningShown = databaseSaveWarningShown,
        reservationView = reservationView,
        reservationRetryKey = reservationRetryKey,
        currentQuoteIdentity = currentQuoteIdentity,
        acceptedQuoteInvoice = acceptedQuoteInvoice,
        invoiceComposerOpen = invoiceComposerOpen,
        screen = screen,
        quoteId = quoteId,
        serviceId = serviceId
    )
}

/*
 * Wraps prepareAcceptedQuoteInvoice in a suspend function with the same parameters and no logic of
 * its own, so every argument is forwarded unchanged under its own name. The MutableState,
 * MutableIntState and MutableLongState holders, the Mutex and the API client are passed as the
 * same object references. Anything the callee writes into those holders is therefore seen by every
 * other reader of them, and the caller's Mutex is the one the callee locks, if it does.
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

// Prepares the invoice draft for the accepted quote; the result is discarded.
internal suspend fun acceptedQuoteInvoiceStep(
    initialSession: SessionPayload,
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
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>,
    invoiceComposerOpen: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteId: Long,
    serviceId: Long
) {
    // Arguments are passed by name, so the two parameter lists need not be in the same order. This
    // matters because several parameters share a type, such as the MutableState<Boolean> flags and
    // the Long ids quoteId and serviceId, and passing them by position would let a reordering swap
    // them without any compile error. A parameter added to the callee without a default must also
    // be added to this signature and forwarded here.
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

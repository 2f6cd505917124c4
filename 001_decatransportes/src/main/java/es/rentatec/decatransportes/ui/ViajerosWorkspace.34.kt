/*
 * Fetches an accepted quote's invoice draft, checks that it still fits the session and loaded
 * services, and then opens the invoice composer. Two suspending steps run in order first, sharing
 * the same state holders and saveMutex, and only then is the draft requested. A failed check
 * throws IllegalStateException with a user-facing message and leaves the draft, composer and
 * screen state unchanged.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

// Prepares an accepted quote's invoice draft, checks it against the current company and services,
// and opens the invoice screen.
internal suspend fun prepareAcceptedQuoteInvoice(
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
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft>,
    invoiceComposerOpen: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteId: Long,
    serviceId: Long
) {
    // Identity of the company, account and session the draft is requested for
    val expectedIdentity = Triple(companyId.value, initialSession.account.id, token)
    // Awaited in sequence: the draft fetch starts only after both calls return.
    beforeQuoteAcceptance(
        busy, quoteAcceptanceInFlight, snapshotConflict, databaseReadyCompanyId, companyId,
        showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, collaboratorTransferPaused,
        api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
        reservationRetryKey
    )
    refreshAfterQuoteAcceptance(
        initialSession, token, saveMutex, quoteAcceptanceInFlight, companyId, api,
        currentQuoteIdentity, opsData, lastSavedData, databaseReadyCompanyId, saveState,
        snapshotConflict, reservationRetryKey
    )
    // Runs the request on the IO dispatcher, using the company and token captured before the
    // earlier suspensions, not companyId's value now.
    val draft = withContext(Dispatchers.IO) {
        api.quoteInvoiceDraft(expectedIdentity.third, expectedIdentity.first, quoteId, serviceId)
    }
    // Triple equality compares company, account and token one by one, so a change to any of them
    // while suspended rejects the draft; for example, company 5 becoming 7 throws.
    if (expectedIdentity != currentQuoteIdentity.value) {
        throw IllegalStateException("La empresa activa cambió. Vuelve a preparar la factura.")
    }
    // Each linked id needs a loaded service with that id; a draft tripGroupId of 0 lets any group
    // match. Linked [10, 11] with only 10 loaded fails, and an empty list passes.
    val draftStillLinked = draft.linkedServiceIds.all { linkedServiceId ->
        opsData.value.services.any { service ->
            service.id == linkedServiceId &&
                (draft.tripGroupId == 0L || service.tripGroupId == draft.tripGroupId)
        }
    }
    if (!draftStillLinked) {
        throw IllegalStateException("Las jornadas cambiaron. Actualiza el presupuesto antes de preparar su factura.")
    }
    // State is written only after both checks pass, with the draft set before the composer opens.
    acceptedQuoteInvoice.value = draft
    invoiceComposerOpen.value = true
    screen.value = "invoices"
}

/*
 * Handles two steps for passenger operations: showing the circuit confirmation prompt and
 * reloading after pending changes are saved. requestCircuitConfirmation takes snapshots of the
 * current data and quote identity. It then stores a PendingCanariasChoice whose three callbacks
 * pass those snapshots on to circuitChoiceSelectedCanarias, circuitChoiceEditSeed or
 * circuitChoiceSkip. reloadSafely stops when there is a snapshot conflict or another operation is
 * running. Otherwise it launches a coroutine that calls flushLatest and bumps reloadKeyState only
 * if that call did not throw. Both functions share the same Compose state holders, so busyState,
 * saveStateState and databaseReadyCompanyIdState tie the save, prompt and reload steps together.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Asks the user to confirm the circuit, offering Canarias when the service days
 * take place there. When [restoreOnAbort] is given, it is restored as the current data first.
 */
private fun requestCircuitConfirmation(
    opsDataState: MutableState<PassengerOpsData?>,
    currentQuoteIdentityState: State<Triple<Long, Long, String>?>,
    busyState: MutableState<Boolean>,
    snapshotConflictState: MutableState<Boolean>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    company: CompanyAccess?,
    scope: CoroutineScope,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    driversState: MutableState<List<DriverAccess>>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient?,
    saveMutex: Mutex,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    token: String?,
    saveStateState: MutableState<String>,
    lastSavedTimeState: MutableState<String>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<CircuitReservationView?>,
    reservationRetryKeyState: MutableIntState,
    documentsState: MutableState<List<DecaDocument>>,
    reloadKeyState: MutableIntState,
    documentOperationNeedsReviewState: MutableState<Boolean>,
    circuitSeedState: MutableState<CircuitEditSeed?>,
    screenState: MutableState<String>,
    pendingCanariasChoiceState: MutableState<PendingCanariasChoice?>,
    services: List<PassengerService>,
    restoreOnAbort: PassengerOpsData? = null
) {
    // This is read before any restore, so it keeps the edited data being confirmed even when
    // restoreOnAbort replaces opsDataState on the next lines. Only the Canarias callback receives
    // it.
    val pendingSnapshot = opsDataState.value
    // With restoreOnAbort null, both snapshots are the same current value. With restoreOnAbort
    // set, the edited value stays in pendingSnapshot and the given data becomes the stable one.
    val stableSnapshot = restoreOnAbort ?: opsDataState.value
    // While the prompt is pending, the screen shows the stable data instead of the unconfirmed
    // edit.
    if (restoreOnAbort != null) opsDataState.value = stableSnapshot
    // The identity is captured now, so each callback gets the quote identity from when the prompt
    // opened, not from when the user answers. It may be null.
    val identity = currentQuoteIdentityState.value
    // Setting this state is the only effect of the call, and the function returns at once. Nothing
    // else happens until one lambda runs. Only confirmCanarias is given the save, document and
    // reservation states; review and dismiss only get the seed, screen and data states.
    pendingCanariasChoiceState.value = PendingCanariasChoice(
        title = "Confirmar circuito",
        message = "Selecciona Canarias si las jornadas se realizan allí.",
        confirmCanarias = {
            circuitChoiceSelectedCanarias(
                identity = identity,
                stableSnapshot = stableSnapshot,
                pendingSnapshot = pendingSnapshot,
                services = services,
                restoreOnAbort = restoreOnAbort,
                currentQuoteIdentityState = currentQuoteIdentityState,
                opsDataState = opsDataState,
                busyState = busyState,
                snapshotConflictState = snapshotConflictState,
                messageState = messageState,
                errorState = errorState,
                company = company,
                scope = scope,
                databaseReadyCompanyIdState = databaseReadyCompanyIdState,
                companyIdState = companyIdState,
                driversState = driversState,
                lastSavedDataState = lastSavedDataState,
                circuitDocumentJournal = circuitDocumentJournal,
                api = api,
                saveMutex = saveMutex,
                showSnapshotConflictDialogState = showSnapshotConflictDialogState,
                token = token,
                saveStateState = saveStateState,
                lastSavedTimeState = lastSavedTimeState,
                databaseSaveWarningShownState = databaseSaveWarningShownState,
                reservationViewState = reservationViewState,
                reservationRetryKeyState = reservationRetryKeyState,
                documentsState = documentsState,
                reloadKeyState = reloadKeyState,
                documentOperationNeedsReviewState = documentOperationNeedsReviewState
            )
        },
        review = {
            circuitChoiceEditSeed(
                restoreOnAbort = restoreOnAbort,
                identity = identity,
                stableSnapshot = stableSnapshot,
                services = services,
                currentQuoteIdentityState = currentQuoteIdentityState,
                opsDataState = opsDataState,
                circuitSeedState = circuitSeedState,
                screenState = screenState,
                messageState = messageState,
                errorState = errorState
            )
        },
        dismiss = {
            circuitChoiceSkip(
                restoreOnAbort = restoreOnAbort,
                identity = identity,
                stableSnapshot = stableSnapshot,
                services = services,
                currentQuoteIdentityState = currentQuoteIdentityState,
                opsDataState = opsDataState,
                circuitSeedState = circuitSeedState,
                screenState = screenState
            )
        }
    )
}

/** Flushes pending changes, when the database is ready for the current company, and then triggers a reload. */
fun reloadSafely(
    scope: CoroutineScope,
    snapshotConflictState: MutableState<Boolean>,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    opsDataState: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    api: DecaApiClient?,
    token: String?,
    saveStateState: MutableState<String>,
    lastSavedTimeState: MutableState<String>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<CircuitReservationView?>,
    reservationRetryKeyState: MutableIntState,
    reloadKeyState: MutableIntState,
    allowBusy: Boolean = false
) {
    // An unresolved snapshot conflict blocks the reload completely. The conflict dialog opens
    // instead, and no coroutine is launched.
    if (snapshotConflictState.value) {
        showSnapshotConflictDialogState.value = true
        return
    }
    // With allowBusy true, a caller can reload while busyState is already set. Otherwise the user
    // is asked to wait, and nothing is launched.
    if (busyState.value && !allowBusy) {
        showMessage(messageState, errorState, "Espera a que termine la operación antes de actualizar.")
        return
    }
    scope.launch {
        // busyState stays true for the whole coroutine. It is cleared at the end on both the
        // success and the failure path.
        busyState.value = true
        runCatching {
            // When the database is not ready for the current company, the flush is skipped but the
            // block still succeeds, so the reload below runs anyway. For example, ready id 0 and
            // company 7 means no flush, then a reload.
            if (databaseReadyCompanyIdState.longValue != companyIdState.value) {
                return@runCatching
            }
            // If flushLatest throws, control goes to onFailure. The reload key is then left
            // unchanged, so the unsaved data is not replaced by a reload.
            flushLatest(
                snapshotConflictState = snapshotConflictState,
                companyIdState = companyIdState,
                showSnapshotConflictDialogState = showSnapshotConflictDialogState,
                lastSavedDataState = lastSavedDataState,
                opsDataState = opsDataState,
                saveMutex = saveMutex,
                api = api,
                token = token,
                saveStateState = saveStateState,
                lastSavedTimeState = lastSavedTimeState,
                databaseSaveWarningShownState = databaseSaveWarningShownState,
                reservationViewState = reservationViewState,
                reservationRetryKeyState = reservationRetryKeyState,
                companyId = companyIdState.value
            )
        }.onSuccess {
            // Setting 0 makes the check above fail until the ready id is set again. A reloadSafely
            // call in that window therefore skips its flush.
            databaseReadyCompanyIdState.longValue = 0L
            saveStateState.value = "loading"
            // Changing the key, for example from 3 to 4, is the signal for anything keyed on
            // reloadKeyState to load again.
            reloadKeyState.intValue = reloadKeyState.intValue + 1
        }.onFailure {
            // runCatching catches every throwable, including coroutine cancellation. Any of them
            // ends here with the error state and the retry message.
            saveStateState.value = "error"
            showMessage(messageState, errorState, "Los cambios siguen pendientes. Reintenta el guardado antes de actualizar.", true)
        }
        // This line is reached after either branch, because runCatching does not let exceptions
        // escape.
        busyState.value = false
    }
}

/*
 * Most of these private top-level functions adapt UI actions to shared workspace routines such as
 * selectWorkspace, openWorkspaceResult, generatePendingServiceDeca, confirmCircuitServices and
 * completeWorkspaceExit, passing along the Compose state the caller owns. Several actions are
 * guarded against stale input: a quote identity triple and an operations-data snapshot captured
 * when the action was offered must still equal the live State values. If either differs, a Spanish
 * error text goes through showMessage and nothing else changes. The quote-discarding wrappers
 * clear quoteHasUnsaved before delegating, and the three exit helpers forward identical argument
 * lists to completeWorkspaceExit.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.WorkspaceResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Discards the unsaved quote before switching to another workspace.
private fun selectWorkspaceDiscardingQuote(
    target: String,
    quoteHasUnsaved: MutableState<Boolean>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument>,
    revision: MutableState<DecaDocument?>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<String?>
) {
    // The flag is cleared before the call because selectWorkspace receives this same state object
    // and will read false. Clearing it after the call would mean selectWorkspace still sees an
    // unsaved quote while it runs.
    quoteHasUnsaved.value = false
    // The arguments are positional and target moves from first to last, so the order here must
    // match selectWorkspace's parameter list. Swapping two MutableState<Boolean> arguments, such
    // as error and quoteBusy, would still compile but write to the wrong state.
    selectWorkspace(
        fiscalTest,
        marketplace,
        company,
        message,
        error,
        screen,
        quoteBusy,
        quoteHasUnsaved,
        quoteExitAction,
        busy,
        helpOpen,
        pendingDecaServiceId,
        pendingCanariasService,
        serviceSeed,
        draft,
        revision,
        focusedInvoiceId,
        focusedDocumentId,
        dispatchSeedDay,
        target
    )
}

// Discards the unsaved quote before opening a finished workspace result.
private fun openWorkspaceResultDiscardingQuote(
    result: WorkspaceResult,
    quoteHasUnsaved: MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    opsData: MutableState<PassengerOpsData>,
    documents: MutableState<List<DecaDocument>>,
    invoices: MutableState<List<DecaDocument>>,
    fiscalTest: Boolean,
    company: CompanyAccess,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument>,
    revision: MutableState<DecaDocument?>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<String?>,
    clientSeed: MutableState<ClientEditSeed?>,
    vehicleSeed: MutableState<VehicleEditSeed?>,
    incidentRetrySeed: MutableState<IncidentRetrySeed?>,
    searchOpen: MutableState<Boolean>
) {
    // As with workspace selection, the flag is reset first so that openWorkspaceResult, which gets
    // quoteHasUnsaved as an argument, sees the quote as already discarded.
    quoteHasUnsaved.value = false
    // The result moves from the first parameter to the last argument, and the remaining states are
    // passed in openWorkspaceResult's order. Several adjacent arguments share a type, such as
    // documents and invoices, so a swap would not be caught by the compiler.
    openWorkspaceResult(
        marketplace,
        message,
        error,
        screen,
        quoteBusy,
        quoteHasUnsaved,
        quoteExitAction,
        busy,
        databaseReadyCompanyId,
        companyId,
        opsData,
        documents,
        invoices,
        fiscalTest,
        company,
        helpOpen,
        pendingDecaServiceId,
        pendingCanariasService,
        serviceSeed,
        draft,
        revision,
        focusedInvoiceId,
        focusedDocumentId,
        dispatchSeedDay,
        clientSeed,
        vehicleSeed,
        incidentRetrySeed,
        searchOpen,
        result
    )
}

// Generates the service sheet only if neither the quote nor the operations data changed meanwhile.
private fun generatePendingServiceDecaIfUnchanged(
    identity: Triple<Long, Long, String>,
    snapshot: PassengerOpsData,
    selected: PassengerService,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    creditRecoveryStatus: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    drivers: MutableState<List<String>>,
    missingServiceDecaData: MutableState<List<String>>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // Triple equality compares all three components, so Triple(3, 7, "A") matches only another
    // Triple(3, 7, "A"); a different string alone fails the check. opsData is compared with its
    // equals against the snapshot taken when the action was offered. Both checks must pass before
    // anything is generated.
    if (identity == currentQuoteIdentity.value && opsData.value == snapshot) {
        // selected is the service captured alongside the snapshot, passed last.
        // currentQuoteIdentity is passed on as the live State, not the captured triple, so the
        // callee can check again later.
        generatePendingServiceDeca(
            company,
            token,
            initialSession,
            scope,
            creditRecoveryStatus,
            message,
            error,
            opsData,
            busy,
            databaseReadyCompanyId,
            companyId,
            snapshotConflict,
            drivers,
            missingServiceDecaData,
            saveMutex,
            showSnapshotConflictDialog,
            lastSavedData,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            currentQuoteIdentity,
            documents,
            documentOperationNeedsReview,
            selected
        )
    } else {
        // The true flag marks the message as an error. No busy, opsData or document state is
        // touched, so the user can refresh and retry.
        showMessage(message, error, "El servicio cambió. Actualiza antes de generar la hoja.", true)
    }
}

// Opens a new sheet prefilled from the selected service if nothing changed meanwhile.
private fun openPendingServiceDecaDraft(
    identity: Triple<Long, Long, String>,
    snapshot: PassengerOpsData,
    selected: PassengerService,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>
) {
    // This is the same staleness guard as sheet generation. Unlike the circuit confirmation guard,
    // it does not check busy or snapshotConflict.
    if (identity == currentQuoteIdentity.value && opsData.value == snapshot) {
        // The pending id and service record which service the new sheet comes from, so later steps
        // can link the saved sheet back to it.
        pendingDecaServiceId.longValue = selected.id
        pendingCanariasService.value = selected
        // toDecaDraft builds the prefilled document from the captured service, not from a fresh
        // lookup in opsData. The guard above ensures the two still agree.
        draft.value = selected.toDecaDraft()
        // revision is reset to null so that no previously held document carries into the new-sheet
        // screen.
        revision.value = null
        // The screen changes last, after the pending service, draft and revision are already in
        // place.
        screen.value = "new"
    } else {
        // On a stale snapshot, the pending id, draft and screen keep their earlier values.
        showMessage(message, error, "El servicio cambió. Actualiza antes de generar la hoja.", true)
    }
}

// Restores the operations data saved before the circuit confirmation, if any, and reports why it stopped.
private fun abortCircuitConfirmation(
    restoreOnAbort: PassengerOpsData?,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    text: String,
    isError: Boolean = true
) {
    // A null restoreOnAbort means no earlier operations data was kept, so opsData is left exactly
    // as it is.
    if (restoreOnAbort != null) {
        // Putting back the saved value undoes any pending snapshot written before confirmation
        // started, for example by confirmCircuitIfUnchanged.
        opsData.value = restoreOnAbort
    }
    // The message is shown whether or not anything was restored. isError defaults to true, so
    // callers pass false only for non-error outcomes.
    showMessage(message, error, text, isError)
}

// Confirms the circuit only if the quote and operations data are unchanged and no save is running or in conflict.
private fun confirmCircuitIfUnchanged(
    identity: Triple<Long, Long, String>,
    stableSnapshot: PassengerOpsData,
    pendingSnapshot: PassengerOpsData,
    internalServices: List<PassengerService>,
    restoreOnAbort: PassengerOpsData?,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    company: CompanyAccess,
    scope: CoroutineScope,
    creditRecoveryStatus: MutableState<String?>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    drivers: MutableState<List<String>>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // On top of the identity and snapshot match, confirmation is refused while busy is true or a
    // snapshot conflict is pending. For example, with unchanged data but a save still running
    // (busy true), the user gets the "operativa cambió" message instead of starting a second
    // operation.
    if (identity == currentQuoteIdentity.value &&
        opsData.value == stableSnapshot &&
        !busy.value &&
        !snapshotConflict.value
    ) {
        // The check uses stableSnapshot, but the value written is pendingSnapshot. opsData
        // therefore holds the circuit's pending services by the time confirmCircuitServices reads
        // it.
        opsData.value = pendingSnapshot
        // internalServices and restoreOnAbort are passed last, so confirmCircuitServices keeps the
        // value needed to roll opsData back if confirmation stops partway.
        confirmCircuitServices(
            company,
            scope,
            creditRecoveryStatus,
            opsData,
            message,
            error,
            busy,
            databaseReadyCompanyId,
            companyId,
            drivers,
            currentQuoteIdentity,
            lastSavedData,
            circuitDocumentJournal,
            api,
            saveMutex,
            snapshotConflict,
            showSnapshotConflictDialog,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            documents,
            reloadKey,
            documentOperationNeedsReview,
            internalServices,
            restoreOnAbort
        )
    } else {
        // Nothing is written to opsData on this path, because the write of pendingSnapshot happens
        // only inside the guard.
        showMessage(message, error, "La operativa cambió. Revisa el circuito antes de confirmar.", true)
    }
}

// Canarias circuits are not confirmed here: reopens the circuit for editing when possible and always explains why.
private fun rejectCanariasCircuitConfirmation(
    restoreOnAbort: PassengerOpsData?,
    identity: Triple<Long, Long, String>,
    stableSnapshot: PassengerOpsData,
    services: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    circuitSeed: MutableState<CircuitEditSeed?>,
    screen: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Reopening needs a saved restore value plus an unchanged quote identity and operations data.
    // If any of these fails, the user stays on the current screen and only the message below
    // appears.
    if (restoreOnAbort != null &&
        identity == currentQuoteIdentity.value &&
        opsData.value == stableSnapshot
    ) {
        // circuitEditRecovery rebuilds the editing seed from the circuit's services and the stable
        // snapshot, not from the live opsData. The guard above has just confirmed these are equal.
        circuitSeed.value = circuitEditRecovery(services, stableSnapshot)
        // Switching to the services screen after setting circuitSeed lets that screen start from
        // the recovered circuit.
        screen.value = "services"
    }
    // This message is shown unconditionally, so the user is told the circuit was not confirmed
    // even when the editor could not be reopened.
    showMessage(
        message,
        error,
        "Para Canarias, guarda el circuito como planificado y genera cada jornada desde su servicio con los datos adicionales. No se ha confirmado el circuito.",
        true
    )
}

// Reopens the circuit for editing if nothing changed meanwhile.
private fun reopenCircuitForEditing(
    restoreOnAbort: PassengerOpsData?,
    identity: Triple<Long, Long, String>,
    stableSnapshot: PassengerOpsData,
    services: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    circuitSeed: MutableState<CircuitEditSeed?>,
    screen: MutableState<String>
) {
    // This uses the same three conditions as the Canarias rejection, but shows no message. When
    // the guard fails, the call does nothing at all.
    if (restoreOnAbort != null &&
        identity == currentQuoteIdentity.value &&
        opsData.value == stableSnapshot
    ) {
        circuitSeed.value = circuitEditRecovery(services, stableSnapshot)
        screen.value = "services"
    }
}

/**
 * Reports progress while vehicles are checked one by one. For example, done = 2 and count = 5
 * produce "Confirmando vehículos: 2 de 5 comprobados." No isError argument is passed, so
 * showMessage's own default decides the flag.
 */
private fun showVehicleConfirmationProgress(
    message: MutableState<String>,
    error: MutableState<Boolean>,
    done: Int,
    count: Int
) {
    showMessage(message, error, "Confirmando vehículos: $done de $count comprobados.")
}

// A blocked exit needs no further handling here.
private fun ignoreBlockedWorkspaceExit(reason: String) {
}

/**
 * Moves exit and onBlocked from the front of the parameter list to the end, which is where
 * completeWorkspaceExit expects them. onBlocked can be ignoreBlockedWorkspaceExit when a caller
 * has nothing to do with the blocking reason.
 */
private fun completeWorkspaceExitAction(
    exit: () -> Unit,
    onBlocked: (String) -> Unit,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    marketplaceExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState
) {
    // Every state argument is forwarded unchanged and in completeWorkspaceExit's positional order.
    // This helper and the two dialog helpers below have identical bodies, so a change to that
    // callee's signature must be applied to all three.
    completeWorkspaceExit(
        marketplace,
        scope,
        message,
        error,
        marketplaceExitAction,
        busy,
        lastSavedData,
        opsData,
        databaseReadyCompanyId,
        companyId,
        snapshotConflict,
        showSnapshotConflictDialog,
        saveMutex,
        quoteAcceptanceInFlight,
        collaboratorTransferPaused,
        api,
        token,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        exit,
        onBlocked
    )
}

/**
 * Forwards to completeWorkspaceExit exactly as completeWorkspaceExitAction does, with exit and
 * onBlocked placed last.
 */
private fun completeWorkspaceExitFromDialogPrimary(
    exit: () -> Unit,
    onBlocked: (String) -> Unit,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    marketplaceExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState
) {
    // The argument order is identical to the other exit helpers, and no state is read or changed
    // before delegating.
    completeWorkspaceExit(
        marketplace,
        scope,
        message,
        error,
        marketplaceExitAction,
        busy,
        lastSavedData,
        opsData,
        databaseReadyCompanyId,
        companyId,
        snapshotConflict,
        showSnapshotConflictDialog,
        saveMutex,
        quoteAcceptanceInFlight,
        collaboratorTransferPaused,
        api,
        token,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        exit,
        onBlocked
    )
}

/**
 * This is the third exit helper with the same forwarding body as the two above it.
 */
private fun completeWorkspaceExitFromDialogSecondary(
    exit: () -> Unit,
    onBlocked: (String) -> Unit,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    marketplaceExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState
) {
    // The exit callback runs, or onBlocked receives a reason, only as completeWorkspaceExit
    // decides. This wrapper adds no checks of its own.
    completeWorkspaceExit(
        marketplace,
        scope,
        message,
        error,
        marketplaceExitAction,
        busy,
        lastSavedData,
        opsData,
        databaseReadyCompanyId,
        companyId,
        snapshotConflict,
        showSnapshotConflictDialog,
        saveMutex,
        quoteAcceptanceInFlight,
        collaboratorTransferPaused,
        api,
        token,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        exit,
        onBlocked
    )
}

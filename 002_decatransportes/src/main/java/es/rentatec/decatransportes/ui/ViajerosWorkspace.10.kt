/*
 * Guards and adapters for a passenger-operations workspace built on Compose state holders. Before
 * an action runs, most functions here check that the quote identity triple and the ops snapshot
 * captured when the action was prompted still equal the live state, and show an error message if
 * they do not. Sheet generation, circuit confirmation and exits go to separate helpers that take
 * the same holders in a different argument order. requestWorkspaceExit sends a close request
 * through quote or form prompts before completeWorkspaceExit, and closeHandlerEffect registers a
 * close handler with DesktopCloseCoordinator for the life of the effect.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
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
import es.rentatec.decatransportes.util.DesktopCloseCoordinator
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Generates the service sheet only if neither the quote identity nor the ops snapshot changed meanwhile.
private fun requestPendingServiceDecaIfCurrent(
    identity: Triple<Long, Long, Long>,
    snapshot: PassengerOpsData,
    selected: PassengerService,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    currentOpsData: MutableState<PassengerOpsData?>,
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    currentDatabaseCompanyId: MutableLongState,
    currentCompanyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    driversSnapshot: MutableState<List<VehicleDriverView>>,
    missingServiceDecaService: MutableState<PassengerService?>,
    saveMutex: Mutex,
    showSnapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    api: DecaApiClient,
    saveState: MutableState<ViajerosSaveStatus>,
    lastSaved: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationDefaults: MutableState<PassengerReservationDecaDefaults?>,
    reservationDefaultsRetryKey: MutableIntState,
    documents: MutableState<CircuitDocumentBundle?>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // Both checks use equals: the Triple compares its three Longs pairwise, and a live ops value
    // of null never equals the non-null snapshot. A workspace that was cleared after the prompt
    // therefore goes to the error branch.
    if (identity == currentQuoteIdentity.value && currentOpsData.value == snapshot) {
        // The parameters are passed in a different order from this function's own, with selected
        // last, so a reordering in generatePendingServiceDeca must be mirrored here.
        generatePendingServiceDeca(company, token, initialSession, scope, currentOpsData,
            message,
            showError,
            busy,
            currentDatabaseCompanyId,
            currentCompanyId,
            snapshotConflict,
            driversSnapshot,
            missingServiceDecaService,
            saveMutex,
            showSnapshotConflict,
            lastSavedData,
            api,
            saveState,
            lastSaved,
            databaseSaveWarningShown,
            reservationDefaults,
            reservationDefaultsRetryKey,
            currentQuoteIdentity,
            documents,
            documentOperationNeedsReview,
            selected
        )
    } else {
        // Only the message and error flag change here, so a stale request leaves the ops data and
        // busy state as they were.
        showMessage(message, showError, "El servicio cambió. Actualiza antes de generar la hoja.", true)
    }
}

private fun markPendingServiceDecaIfCurrent(
    identity: Triple<Long, Long, Long>,
    snapshot: PassengerOpsData,
    selected: PassengerService,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    currentOpsData: MutableState<PassengerOpsData?>,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    screen: MutableState<String>
) {
    // This is the same staleness guard as the sheet request, but it leads only to local navigation
    // state and makes no API or save call.
    if (identity == currentQuoteIdentity.value && currentOpsData.value == snapshot) {
        // The pending id, pending service and draft are all set before the screen switches, so the
        // "new" form opens with the selected service already loaded.
        pendingDecaServiceId.longValue = selected.id
        pendingCanariasService.value = selected
        draft.value = toDecaDraft(selected)
        // Clearing the revision makes the form treat the draft as a fresh sheet rather than an
        // edit of an earlier revision.
        revision.value = null
        screen.value = "new"
    } else {
        showMessage(message, showError, "El servicio cambió. Actualiza antes de generar la hoja.", true)
    }
}

private fun confirmCircuitServicesAbort(
    restoreOnAbort: PassengerOpsData?,
    currentOpsData: MutableState<PassengerOpsData?>,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    message1: String,
    error: Boolean = true
) {
    // A null restoreOnAbort leaves the live ops data untouched. Only a supplied snapshot rolls
    // back the optimistic change.
    if (restoreOnAbort != null) {
        currentOpsData.value = restoreOnAbort
    }
    // error defaults to true, so callers that pass only the text get an error-styled message.
    showMessage(message, showError, message1, error)
}

private fun requestCircuitConfirmationIfCurrent(
    identity: Triple<Long, Long, Long>,
    stableSnapshot: PassengerOpsData,
    pendingSnapshot: PassengerOpsData,
    services: List<PassengerService>,
    restoreOnAbort: PassengerOpsData?,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    currentOpsData: MutableState<PassengerOpsData?>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    company: CompanyAccess,
    scope: CoroutineScope,
    currentDatabaseCompanyId: MutableLongState,
    currentCompanyId: MutableState<Long?>,
    driversSnapshot: MutableState<List<VehicleDriverView>>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    showSnapshotConflict: MutableState<Boolean>,
    token: String,
    saveState: MutableState<ViajerosSaveStatus>,
    lastSaved: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationDefaults: MutableState<PassengerReservationDecaDefaults?>,
    reservationDefaultsRetryKey: MutableIntState,
    documents: MutableState<CircuitDocumentBundle?>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // Unlike the sheet guard, this also refuses while busy is set or a snapshot conflict is
    // pending. For example, a matching identity and snapshot with busy true still shows the
    // message and confirms nothing.
    if (identity == currentQuoteIdentity.value && currentOpsData.value == stableSnapshot && !busy.value && !snapshotConflict.value) {
        // The live ops data switches to the pending snapshot before the confirmation starts.
        // services and restoreOnAbort are passed on last so the earlier state can be restored if
        // the confirmation is abandoned.
        currentOpsData.value = pendingSnapshot
        confirmCircuitServices(company, scope, busy, currentDatabaseCompanyId,
            currentCompanyId,
            currentOpsData,
            message,
            showError,
            currentQuoteIdentity,
            driversSnapshot,
            lastSavedData,
            circuitDocumentJournal,
            api,
            saveMutex,
            snapshotConflict,
            showSnapshotConflict,
            token,
            saveState,
            lastSaved,
            databaseSaveWarningShown,
            reservationDefaults,
            reservationDefaultsRetryKey,
            documents,
            reloadKey,
            documentOperationNeedsReview,
            services, restoreOnAbort)
    } else {
        showMessage(message, showError, "La operativa cambió. Revisa el circuito antes de confirmar.", true)
    }
}

private fun circuitCanariasBlocked(
    restoreOnAbort: PassengerOpsData?,
    identity: Triple<Long, Long, Long>,
    stableSnapshot: PassengerOpsData,
    services: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    currentOpsData: MutableState<PassengerOpsData?>,
    circuitSeed: MutableState<List<PassengerService>?>,
    screen: MutableState<String>,
    message: MutableState<String>,
    showError: MutableState<Boolean>
) {
    // Returning to the services screen needs a restore snapshot and unchanged state. The message
    // below is shown either way, so a stale request still explains that the circuit was not
    // confirmed.
    if (restoreOnAbort != null && identity == currentQuoteIdentity.value && currentOpsData.value == stableSnapshot) {
        // circuitEditRecovery rebuilds the circuit seed from the requested services and the stable
        // snapshot, so the user returns to the same circuit for editing.
        circuitSeed.value = circuitEditRecovery(services, stableSnapshot)
        screen.value = "services"
    }
    showMessage(message, showError, "Para Canarias, guarda el circuito como planificado y genera cada jornada desde su servicio con los datos adicionales. No se ha confirmado el circuito.", true)
}

private fun returnToCircuitServices(
    restoreOnAbort: PassengerOpsData?,
    identity: Triple<Long, Long, Long>,
    stableSnapshot: PassengerOpsData,
    services: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    currentOpsData: MutableState<PassengerOpsData?>,
    circuitSeed: MutableState<List<PassengerService>?>,
    screen: MutableState<String>
) {
    // This uses the same condition as the Canarias branch above but shows no message, so the
    // screen switches silently or nothing happens.
    if (restoreOnAbort != null && identity == currentQuoteIdentity.value && currentOpsData.value == stableSnapshot) {
        circuitSeed.value = circuitEditRecovery(services, stableSnapshot)
        screen.value = "services"
    }
}

private fun reportVehicleProgress(
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    done: Int,
    count: Int
) {
    // The progress text comes from the two counts. For example, done 3 and count 7 give
    // "Confirmando vehículos: 3 de 7 comprobados." The error flag is left to showMessage's
    // default.
    showMessage(message, showError, "Confirmando vehículos: $done de $count comprobados.")
}

/**
 * The argument is discarded, so this can be passed wherever a String callback is needed and
 * nothing should happen.
 */
private fun ignoreText(it: String) {
}

/**
 * exit and onBlocked arrive first here but are forwarded last, matching completeWorkspaceExit's
 * parameter order. All other holders pass through unchanged.
 */
private fun completeWorkspaceExitDeferred(exit: () -> Unit, onBlocked: (String) -> Unit, marketplace: VehicleMarketplaceState, scope: CoroutineScope, message: MutableState<String>, showError: MutableState<Boolean>, marketplaceExitAction: MutableState<(() -> Unit)?>, busy: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, currentOpsData: MutableState<PassengerOpsData?>, currentDatabaseCompanyId: MutableLongState, companyId: MutableState<Long?>, snapshotConflict: MutableState<Boolean>, showSnapshotConflict: MutableState<Boolean>, saveMutex: Mutex, api: DecaApiClient, token: String, saveState: MutableState<ViajerosSaveStatus>, lastSaved: MutableState<Long?>, databaseSaveWarningShown: MutableState<Boolean>, reservationDefaults: MutableState<PassengerReservationDecaDefaults?>, reservationDefaultsRetryKey: MutableIntState,
) {
    completeWorkspaceExit(
        marketplace,
        scope,
        message,
        showError,
        marketplaceExitAction,
        busy,
        lastSavedData,
        currentOpsData,
        currentDatabaseCompanyId,
        companyId,
        snapshotConflict,
        showSnapshotConflict,
        saveMutex,
        api,
        token,
        saveState,
        lastSaved,
        databaseSaveWarningShown,
        reservationDefaults,
        reservationDefaultsRetryKey,
        exit,
        onBlocked,
    )
}

// Close request: blocks while a quote operation runs, otherwise asks to discard unsaved quote or form changes first.
private fun requestWorkspaceExit(
    formExit: DecaFormExitController,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    marketplaceExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    currentOpsData: MutableState<PassengerOpsData?>,
    currentDatabaseCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflict: MutableState<Boolean>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<ViajerosSaveStatus>,
    lastSaved: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationDefaults: MutableState<PassengerReservationDecaDefaults?>,
    reservationDefaultsRetryKey: MutableIntState,
    quoteExitAction: MutableState<(() -> Unit)?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    exit: () -> Unit,
    onBlocked: (String) -> Unit,
) {
    // On the independent quotes screen, a running quote operation is checked before unsaved
    // changes. A busy quote blocks the close with a message even when there are also unsaved
    // changes.
    if (screen.value == "independent_quotes" && quoteBusy.value) {
        onBlocked("Espera a que termine la operación del presupuesto.")
    } else if (screen.value == "independent_quotes" && quoteHasUnsaved.value) {
        // The exit is not performed here. The full completion is stored in quoteExitAction, and
        // only code that reads and runs that state completes the close.
        quoteExitAction.value = {
            completeWorkspaceExit(
                marketplace,
                scope,
                message,
                showError,
                marketplaceExitAction,
                busy,
                lastSavedData,
                currentOpsData,
                currentDatabaseCompanyId,
                companyId,
                snapshotConflict,
                showSnapshotConflict,
                saveMutex,
                api,
                token,
                saveState,
                lastSaved,
                databaseSaveWarningShown,
                reservationDefaults,
                reservationDefaultsRetryKey,
                exit,
                onBlocked,
            )
        }
    } else if (!busy.value && (screen.value == "new" || draft.value != null || revision.value != null)) {
        // This branch applies only when nothing is busy and a form is open, meaning the "new"
        // screen, a draft or a revision. formExit gets APPLICATION as the target and the
        // completion as the action to run.
        formExit.request(DecaFormExitTarget.APPLICATION) {
            completeWorkspaceExit(
                marketplace,
                scope,
                message,
                showError,
                marketplaceExitAction,
                busy,
                lastSavedData,
                currentOpsData,
                currentDatabaseCompanyId,
                companyId,
                snapshotConflict,
                showSnapshotConflict,
                saveMutex,
                api,
                token,
                saveState,
                lastSaved,
                databaseSaveWarningShown,
                reservationDefaults,
                reservationDefaultsRetryKey,
                exit,
                onBlocked,
            )
        }
    } else {
        // Any remaining case exits straight away, including a busy workspace with a form open. Any
        // further blocking then rests with completeWorkspaceExit through onBlocked.
        completeWorkspaceExit(marketplace,
            scope,
            message,
            showError,
            marketplaceExitAction,
            busy,
            lastSavedData,
            currentOpsData,
            currentDatabaseCompanyId,
            companyId,
            snapshotConflict,
            showSnapshotConflict,
            saveMutex,
            api,
            token,
            saveState,
            lastSaved,
            databaseSaveWarningShown,
            reservationDefaults,
            reservationDefaultsRetryKey,
            exit,
            onBlocked)
    }
}

// The handler reads the current close action each time, so later recompositions are honoured.
private fun DisposableEffectScope.closeHandlerEffect(closeAction: State<(() -> Unit, (String) -> Unit) -> Unit>): DisposableEffectResult {
    // The registered lambda reads closeAction.value on every call rather than capturing the
    // current action. A new close action supplied through the state therefore takes effect without
    // registering the handler again.
    DesktopCloseCoordinator.setHandler { exit, onBlocked ->
        closeAction.value(exit, onBlocked)
    }
    // Disposal clears the coordinator's handler, so close requests stop reaching this workspace's
    // state once the effect leaves the composition.
    return onDispose {
        DesktopCloseCoordinator.setHandler(null)
    }
}

private fun exportQuoteWithOptions(
    service: PassengerService,
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    quoteExportBusy: MutableState<Boolean>,
    quoteExportJob: MutableState<Job?>,
    currentQuoteIdentity: State<Triple<Long, Long, Long>>,
    quoteServicesPreview: MutableState<List<PassengerService>?>,
    quoteProfilePreview: MutableState<CompanyQuoteProfile?>,
    quoteCustomerPreview: MutableState<PassengerQuoteCustomer?>,
    quoteExportError: MutableState<String?>,
    api: DecaApiClient,
    quotePreview: MutableState<PassengerQuotePreviewSnapshot?>,
    quoteDelivery: MutableState<PassengerQuoteDeliveryResult?>,
    message: MutableState<String>,
    showError: MutableState<Boolean>,
    options: PassengerQuoteOptions
) {
    // service and options are moved after the state holders to match exportQuote's parameter
    // order. quoteExportJob and quoteExportBusy are handed over so the export can track its own
    // work.
    exportQuote(
        company,
        token,
        initialSession,
        scope,
        quoteExportBusy,
        quoteExportJob,
        currentQuoteIdentity,
        quoteServicesPreview,
        quoteProfilePreview,
        quoteCustomerPreview,
        quoteExportError,
        api,
        quotePreview,
        quoteDelivery,
        message,
        showError,
        service,
        options,
    )
}

private fun chooseStandardCanarias(choice: PendingCanariasChoice, pendingCanariasChoice: MutableState<PendingCanariasChoice?>) {
    // The pending choice is cleared before the callback runs, so a callback that sets a new
    // pending choice is not overwritten afterwards.
    pendingCanariasChoice.value = null
    choice.onStandard()
}

private fun chooseCanarias(choice: PendingCanariasChoice, pendingCanariasChoice: MutableState<PendingCanariasChoice?>) {
    // As with the standard path, the choice is cleared first and only then is the Canarias
    // callback invoked.
    pendingCanariasChoice.value = null
    choice.onCanarias()
}

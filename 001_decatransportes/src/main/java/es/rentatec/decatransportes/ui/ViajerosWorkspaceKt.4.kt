/*
 * Callbacks for the passenger-services screen, each acting on shared Compose state holders passed
 * in by the caller rather than on state of its own. Navigation callbacks put a service into
 * serviceSeed and switch the screen route, either by writing the route string directly or through
 * selectWorkspace. Before acting on a choice made from a captured view, the confirm functions
 * check that the quote identity and operations snapshot still match. DeCa generation first saves
 * the current snapshot under saveMutex and only then asks the server to create the document.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.DispatchEngine
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Callbacks of the ViajerosWorkspace screen: workspace selection, service seeding,
// day plan export and DeCa generation from a service.

private fun openServicesAfterSave(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    saved: PassengerService
) {
    // The services screen picks up the saved service from serviceSeed; "services" is the same
    // route string that the other openers in this file use.
    serviceSeed.value = saved
    screen.value = "services"
}

/**
 * Has the same body as openServicesAfterSave, so saving and editing a service lead to the same
 * services route.
 */
private fun openServicesAfterEdit(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    saved: PassengerService
) {
    serviceSeed.value = saved
    screen.value = "services"
}

// Seeds a new, unsaved service for the given day and opens the services screen.
private fun createServiceForDay(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    date: LocalDate
) {
    // An id of 0 marks the service as not yet stored. The code is left as a prefix ending in the
    // service's year and a dash, and serviceDate takes the ISO yyyy-MM-dd text from
    // LocalDate.toString.
    serviceSeed.value = PassengerService(
        id = 0L,
        serviceCode = "SV-${date.year}-",
        serviceDate = date.toString()
    )
    screen.value = "services"
}

/**
 * The route string is stored as given, without checking it against the known routes.
 */
private fun onScreenChanged(screen: MutableState<String>, value: String) {
    screen.value = value
}

private fun ColumnScope.exportDayPlan(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    serviceDate: LocalDate
) {
    // Any exception from exportDay is caught here and turned into an error message, so a failed
    // export never escapes the UI callback. The plan is built from the values of opsData and
    // drivers at the moment of the call.
    runCatching {
        DispatchEngine.exportDay(opsData.value, drivers.value, serviceDate, company.legalName)
    }.onSuccess {
        showMessage(message, error, "Plan diario abierto para imprimir o guardar como PDF.")
    }.onFailure {
        // When the exception has no message, a generic fallback is shown; the trailing true marks
        // the message as an error.
        showMessage(message, error, it.message ?: "No se pudo crear el plan diario.", true)
    }
}

private fun openServicesAfterDetail(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    detail: PassengerService
) {
    serviceSeed.value = detail
    screen.value = "services"
}

private fun selectWorkspaceFromMenu(
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<LocalDate>,
    destination: String
) {
    // Forwards every state holder unchanged; destination alone chooses the workspace.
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
        destination
    )
}

private fun onOperationsDaySelected(operationsDay: MutableState<LocalDate>, date: LocalDate) {
    // Only stores the chosen day and does not navigate.
    operationsDay.value = date
}

// Seeds a new service for the day and switches to the services workspace.
private fun createServiceForDayAndOpen(
    serviceSeed: MutableState<PassengerService?>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<LocalDate>,
    date: LocalDate
) {
    // The seed is written before selectWorkspace runs, and selectWorkspace receives the same
    // serviceSeed holder, so the new seed is already in place while the workspace switches.
    serviceSeed.value = PassengerService(
        id = 0L,
        serviceCode = "SV-${date.year}-",
        serviceDate = date.toString()
    )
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
        "services"
    )
}

private fun openDispatchForDay(
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<LocalDate>,
    date: LocalDate
) {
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
        "dispatch"
    )
    // This write comes after selectWorkspace, so the chosen date replaces any value
    // selectWorkspace may have left in dispatchSeedDay.
    dispatchSeedDay.value = date
}

// Generates the DeCa sheet for a service. Circuit stages without Canarias details are
// confirmed together with the other services of the same trip group.
private fun generateDecaForCandidate(
    candidate: PassengerService,
    scope: CoroutineScope,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus?>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    drivers: MutableState<List<DriverAccess>>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<Long>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocumentSummary>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean?>,
    request: CreateDocumentRequest,
    notifyDriver: Boolean,
    canarias: CanariasDetails?
) {
    // If credit recovery blocks emission, the candidate stays seeded so the user keeps the form,
    // and nothing is saved or sent.
    if (!creditRecoveryAllowsEmission(creditRecoveryStatus.value)) {
        serviceSeed.value = candidate
        showMessage(
            message,
            error,
            "Revisa la hoja pendiente antes de generar otro DeCa.",
            true
        )
        return
    }
    // A trip-group member with no Canarias details goes to circuit confirmation. The list holds
    // the other stored services of the group, with the candidate excluded by id and appended last.
    // For example, if group 7 holds ids 1, 2 and 3 and the candidate is id 2, the list is stored
    // 1, stored 3, then the candidate's in-memory version.
    if (candidate.tripGroupId > 0L && canarias == null) {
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
            opsData.value.services
                .filter { service -> service.tripGroupId == candidate.tripGroupId && service.id != candidate.id } +
                candidate,
            opsData.value
        )
        return
    }
    // busy is raised before the coroutine starts and lowered only in finally, so it is cleared on
    // success and on failure.
    busy.value = true
    scope.launch {
        try {
            // The lock orders this save against other saves that share saveMutex; the network
            // calls run on the IO dispatcher.
            saveMutex.withLock {
                withContext(Dispatchers.IO) {
                    val currentSnapshot = opsData.value
                    // A revision is sent only once a company id is known. On a first save
                    // companyId is 0, so expectedRevision is null, and the company id returned by
                    // the server is adopted on the next line.
                    val remote = api.saveOperations(
                        pairingCode = token,
                        data = currentSnapshot,
                        expectedRevision = if (companyId.value > 0L) {
                            currentSnapshot.revision
                        } else {
                            null
                        }
                    )
                    if (companyId.value <= 0L) companyId.value = remote.companyId
                    // The server's revision is copied into the stored data, so the next save sends
                    // it as expectedRevision. The same confirmed object becomes both the live data
                    // and the last-saved baseline.
                    val confirmed = remote.data.copy(revision = remote.revision)
                    opsData.value = confirmed
                    lastSavedData.value = confirmed
                    // A successful save clears the conflict, quote-acceptance and transfer-pause
                    // flags along with the save warning.
                    snapshotConflict.value = false
                    showSnapshotConflictDialog.value = false
                    quoteAcceptanceInFlight.value = false
                    collaboratorTransferPaused.value = false
                    databaseReadyCompanyId.longValue = remote.companyId
                    databaseSaveWarningShown.value = false
                    saveState.value = "Guardado en servidor"
                    lastSavedTime.value = System.currentTimeMillis()
                    // The reservation view is reset, and its retry key goes up by one so anything
                    // keyed on it sees a change.
                    reservationView.value = null
                    reservationRetryKey.intValue += 1
                    // The document is requested only after the save has returned, and still inside
                    // the lock. If the save throws, no document is created. If this call throws,
                    // the snapshot is already saved, but the catch below still marks the operation
                    // for review.
                    api.createDocument(
                        pairingCode = token,
                        request = request.copy(canarias = canarias),
                        notifyDriver = notifyDriver
                    )
                }
            }
            // Clearing the seed closes the service form, and bumping reloadKey signals that the
            // document list should be read again.
            documentOperationNeedsReview.value = false
            serviceSeed.value = null
            reloadKey.intValue += 1
            showMessage(message, error, "Hoja DeCa generada desde el servicio confirmado.")
        } catch (exception: Exception) {
            // On any failure the candidate is put back as the seed so the user can retry from the
            // same service, and the operation is flagged for review.
            serviceSeed.value = candidate
            documentOperationNeedsReview.value = true
            showMessage(
                message,
                error,
                exception.message ?: "No se pudo generar la hoja DeCa.",
                true
            )
        } finally {
            busy.value = false
        }
    }
}

private fun saveCandidateWithoutDeca(
    candidate: PassengerService,
    previous: PassengerService?,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<Long>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    documentOperationNeedsReview: MutableState<Boolean?>
) {
    // A pure pass-through; only the argument order changes, with candidate and previous moved
    // last.
    saveServiceWithoutDeca(
        initialSession,
        token,
        scope,
        busy,
        databaseReadyCompanyId,
        companyId,
        snapshotConflict,
        serviceSeed,
        message,
        error,
        saveMutex,
        showSnapshotConflictDialog,
        lastSavedData,
        opsData,
        quoteAcceptanceInFlight,
        collaboratorTransferPaused,
        api,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        currentQuoteIdentity,
        documentOperationNeedsReview,
        candidate,
        previous
    )
}

private fun generateDecaWithDetails(generateDeca: (CanariasDetails?) -> Unit, details: CanariasDetails) {
    // Unlike confirmGenerateDeca, this passes the collected Canarias details rather than null.
    generateDeca(details)
}

// Generates only if the quote and the snapshot are still those the choice was made on.
private fun confirmGenerateDeca(
    identity: Triple<Long, Long, String>,
    snapshot: PassengerOpsData,
    generateDeca: (CanariasDetails?) -> Unit,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // The triple and the snapshot are compared with equals against the values captured when the
    // confirmation was offered. Any change to either one aborts generation with an error, so
    // nothing is generated from a stale view.
    if (identity != currentQuoteIdentity.value || opsData.value != snapshot) {
        showMessage(message, error, "El servicio cambió. Revisa la ficha antes de generar la hoja.", true)
        return
    }
    // Passes null for the Canarias details.
    generateDeca(null)
}

// Opens the new DeCa form for the service if the quote and the snapshot are unchanged.
private fun confirmSelectServiceForDeca(
    identity: Triple<Long, Long, String>,
    snapshot: PassengerOpsData,
    candidate: PassengerService,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDraft?>,
    revision: MutableState<Int?>,
    screen: MutableState<String>
) {
    // The same staleness check as in confirmGenerateDeca, applied before the form is opened.
    if (identity != currentQuoteIdentity.value || opsData.value != snapshot) {
        showMessage(message, error, "El servicio cambió. Revisa la ficha antes de generar la hoja.", true)
        return
    }
    // Records the pending service and builds a fresh draft from it. revision is reset to null
    // before the route switches to the "new" form.
    pendingDecaServiceId.longValue = candidate.id
    pendingCanariasService.value = candidate
    draft.value = candidate.toDecaDraft()
    revision.value = null
    screen.value = "new"
}

private fun restoreServiceSeed(service: PassengerService, serviceSeed: MutableState<PassengerService?>) {
    // Only puts the given service back as the seed; the screen route is left unchanged.
    serviceSeed.value = service
}

/*
 * Builds the callback lambdas that a passenger-service workspace hands to its screens. Navigation
 * callbacks switch the workspace through `screenState` or `selectWorkspace`, and some first place
 * a service or day in seed state for the target screen to pick up. `generateDecaAction` creates a
 * service sheet in one of two ways: it confirms a whole trip group through
 * `confirmCircuitServices`, or it runs a background save-then-create under `saveMutex` and reports
 * the outcome on the main thread. The choice handlers first compare the quote identity and ops
 * data with what was captured when the choice was offered. They act only when both are equal.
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
import es.rentatec.decatransportes.model.DecaDocument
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
import kotlinx.coroutines.withContext

/**
 * Forwards every state holder unchanged to `selectWorkspace`, with `it` as the target workspace
 * name. `onOperationsWorkspaceSelected` below has the identical body.
 */
private fun onWorkspaceSelected(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, messageState: MutableState<String>, errorState: MutableState<Boolean>, screenState: MutableState<String>, quoteBusyState: MutableState<Boolean>, quoteHasUnsavedState: MutableState<Boolean>, quoteExitActionState: MutableState<(() -> Unit)?>, busyState: MutableState<Boolean>, helpOpenState: MutableState<Boolean>, pendingDecaServiceIdState: MutableLongState, pendingCanariasServiceState: MutableState<PassengerService?>, serviceSeedState: MutableState<PassengerService?>, draftState: MutableState<DecaDocument?>, revisionState: MutableState<DecaDocument?>, focusedInvoiceIdState: MutableLongState, focusedDocumentIdState: MutableLongState, dispatchSeedDayState: MutableState<LocalDate>, it: String) =
    selectWorkspace(fiscalTest, marketplace, company, messageState, errorState, screenState, quoteBusyState, quoteHasUnsavedState, quoteExitActionState, busyState, helpOpenState, pendingDecaServiceIdState, pendingCanariasServiceState, serviceSeedState, draftState, revisionState, focusedInvoiceIdState, focusedDocumentIdState, dispatchSeedDayState, it)

/**
 * The seed is assigned before the screen switch, so the "services" screen already has the created
 * service when it is shown.
 */
private fun onServiceCreated(serviceSeedState: MutableState<PassengerService?>, screenState: MutableState<String>) =
    { created: PassengerService ->
        serviceSeedState.value = created
        screenState.value = "services"
    }

/**
 * Same order as for a created service: the seed is set first, then the screen switches to
 * "services".
 */
private fun onServiceUpdated(serviceSeedState: MutableState<PassengerService?>, screenState: MutableState<String>) =
    { updated: PassengerService ->
        serviceSeedState.value = updated
        screenState.value = "services"
    }

/**
 * Seeds a blank service with id 0 for the given day. For a day in year Y the reference is "SV-Y-"
 * and `serviceDate` is the day's ISO `toString` form, yyyy-MM-dd.
 */
private fun onNewServiceForDay(serviceSeedState: MutableState<PassengerService?>, screenState: MutableState<String>) =
    { day: LocalDate ->
        serviceSeedState.value = PassengerService(id = 0L, reference = "SV-${day.year}-", serviceDate = day.toString())
        screenState.value = "services"
    }

/**
 * Sets the target workspace name directly, without the state resets that `selectWorkspace`
 * receives.
 */
private fun onNavigate(screenState: MutableState<String>) =
    { workspace: String -> screenState.value = workspace }

/**
 * `runCatching` is called with `columnScope` as receiver, so any exception from the export becomes
 * a failure message instead of propagating. The failure text is the exception message, or a fixed
 * fallback when it is null, and is flagged as an error.
 */
private fun onExportDayPlan(columnScope: ColumnScope, company: CompanyAccess, opsDataState: MutableState<PassengerOpsData>, driversState: MutableState<List<DriverAccess>>, messageState: MutableState<String>, errorState: MutableState<Boolean>) =
    { day: LocalDate ->
        val created = columnScope.runCatching {
            // Ops data and drivers are read through `.value` when the callback runs, not when it
            // is built, so the export uses the current data for that day.
            DispatchEngine.exportDay(opsDataState.value, driversState.value, day, company.legalName)
        }
        created.onSuccess { showMessage(messageState, errorState, "Plan diario abierto para imprimir o guardar como PDF.") }
        created.onFailure { showMessage(messageState, errorState, it.message ?: "No se pudo crear el plan diario.", true) }
    }

/**
 * Seeds the chosen service and opens the "services" screen, in the same order as the create and
 * update callbacks.
 */
private fun onOpenService(serviceSeedState: MutableState<PassengerService?>, screenState: MutableState<String>) =
    { service: PassengerService ->
        serviceSeedState.value = service
        screenState.value = "services"
    }

/**
 * Same forwarding as `onWorkspaceSelected`: all state passes through to `selectWorkspace` with
 * `it` as the target.
 */
private fun onOperationsWorkspaceSelected(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, messageState: MutableState<String>, errorState: MutableState<Boolean>, screenState: MutableState<String>, quoteBusyState: MutableState<Boolean>, quoteHasUnsavedState: MutableState<Boolean>, quoteExitActionState: MutableState<(() -> Unit)?>, busyState: MutableState<Boolean>, helpOpenState: MutableState<Boolean>, pendingDecaServiceIdState: MutableLongState, pendingCanariasServiceState: MutableState<PassengerService?>, serviceSeedState: MutableState<PassengerService?>, draftState: MutableState<DecaDocument?>, revisionState: MutableState<DecaDocument?>, focusedInvoiceIdState: MutableLongState, focusedDocumentIdState: MutableLongState, dispatchSeedDayState: MutableState<LocalDate>, it: String) =
    selectWorkspace(fiscalTest, marketplace, company, messageState, errorState, screenState, quoteBusyState, quoteHasUnsavedState, quoteExitActionState, busyState, helpOpenState, pendingDecaServiceIdState, pendingCanariasServiceState, serviceSeedState, draftState, revisionState, focusedInvoiceIdState, focusedDocumentIdState, dispatchSeedDayState, it)

/**
 * Only stores the new operations day; anything derived from it is recomputed by whatever reads
 * `operationsDayState`.
 */
private fun onOperationsDayChanged(operationsDayState: MutableState<LocalDate>) =
    { date: LocalDate -> operationsDayState.value = date }

/**
 * Builds the same blank seed as `onNewServiceForDay`, but switches through `selectWorkspace`
 * instead of setting `screenState` directly. Because `serviceSeedState` is also passed to
 * `selectWorkspace`, anything that call does with the seed happens after this assignment.
 */
private fun onOperationsNewServiceForDay(serviceSeedState: MutableState<PassengerService?>, fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, messageState: MutableState<String>, errorState: MutableState<Boolean>, screenState: MutableState<String>, quoteBusyState: MutableState<Boolean>, quoteHasUnsavedState: MutableState<Boolean>, quoteExitActionState: MutableState<(() -> Unit)?>, busyState: MutableState<Boolean>, helpOpenState: MutableState<Boolean>, pendingDecaServiceIdState: MutableLongState, pendingCanariasServiceState: MutableState<PassengerService?>, draftState: MutableState<DecaDocument?>, revisionState: MutableState<DecaDocument?>, focusedInvoiceIdState: MutableLongState, focusedDocumentIdState: MutableLongState, dispatchSeedDayState: MutableState<LocalDate>) =
    { day: LocalDate ->
        serviceSeedState.value = PassengerService(id = 0L, reference = "SV-${day.year}-", serviceDate = day.toString())
        selectWorkspace(fiscalTest, marketplace, company, messageState, errorState, screenState, quoteBusyState, quoteHasUnsavedState, quoteExitActionState, busyState, helpOpenState, pendingDecaServiceIdState, pendingCanariasServiceState, serviceSeedState, draftState, revisionState, focusedInvoiceIdState, focusedDocumentIdState, dispatchSeedDayState, "services")
    }

/**
 * The day is written after `selectWorkspace` returns, so it replaces any value that call leaves in
 * `dispatchSeedDayState`.
 */
private fun onOpenDispatchForDay(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, messageState: MutableState<String>, errorState: MutableState<Boolean>, screenState: MutableState<String>, quoteBusyState: MutableState<Boolean>, quoteHasUnsavedState: MutableState<Boolean>, quoteExitActionState: MutableState<(() -> Unit)?>, busyState: MutableState<Boolean>, helpOpenState: MutableState<Boolean>, pendingDecaServiceIdState: MutableLongState, pendingCanariasServiceState: MutableState<PassengerService?>, serviceSeedState: MutableState<PassengerService?>, draftState: MutableState<DecaDocument?>, revisionState: MutableState<DecaDocument?>, focusedInvoiceIdState: MutableLongState, focusedDocumentIdState: MutableLongState, dispatchSeedDayState: MutableState<LocalDate>) =
    { day: LocalDate ->
        selectWorkspace(fiscalTest, marketplace, company, messageState, errorState, screenState, quoteBusyState, quoteHasUnsavedState, quoteExitActionState, busyState, helpOpenState, pendingDecaServiceIdState, pendingCanariasServiceState, serviceSeedState, draftState, revisionState, focusedInvoiceIdState, focusedDocumentIdState, dispatchSeedDayState, "dispatch")
        dispatchSeedDayState.value = day
    }

// A service in a trip group without Canarias details is confirmed together with the rest of its circuit;
// otherwise the sheet is generated in the background.
private fun generateDecaAction(
    candidate: PassengerService,
    scope: CoroutineScope,
    opsDataState: MutableState<PassengerOpsData>,
    company: CompanyAccess,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    driversState: MutableState<List<DriverAccess>>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    snapshotConflictState: MutableState<Boolean>,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    token: String,
    saveStateState: MutableState<String>,
    lastSavedTimeState: MutableState<Long>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<Boolean>,
    reservationRetryKeyState: MutableIntState,
    documentsState: MutableState<List<String>>,
    reloadKeyState: MutableIntState,
    documentOperationNeedsReviewState: MutableState<Boolean>,
    request: CreateDocumentRequest,
    notifyDriver: Boolean,
    serviceSeedState: MutableState<PassengerService?>,
): (CanariasDetails?) -> Unit = { canarias: CanariasDetails? ->
    if (candidate.tripGroupId > 0L && canarias == null) {
        // Collects every other service in the candidate's trip group and appends the candidate as
        // passed in, so its in-memory edits are used. For example, with group services 10, 11 and
        // 12 and candidate 11, the list is [10, 12, candidate].
        val affectedServices = opsDataState.value
            .services
            .filter { it.tripGroupId == candidate.tripGroupId && it.id != candidate.id } + candidate
        // The current ops data is passed as the snapshot against which the circuit confirmation
        // works.
        confirmCircuitServices(
            company, scope, busyState, databaseReadyCompanyIdState,
            companyIdState, opsDataState, messageState, errorState,
            currentQuoteIdentityState, driversState, lastSavedDataState, circuitDocumentJournal,
            api, saveMutex, snapshotConflictState, showSnapshotConflictDialogState, token,
            saveStateState, lastSavedTimeState, databaseSaveWarningShownState, reservationViewState,
            reservationRetryKeyState, documentsState, reloadKeyState,
            documentOperationNeedsReviewState, affectedServices,
            opsDataState.value,
        )
    } else {
        // Busy is set synchronously before the coroutine starts, so the UI shows the busy state as
        // soon as the action is triggered.
        busyState.value = true
        scope.launch {
            // The save runs under `saveMutex` with snapshot-conflict tracking. The company id is
            // the candidate's own when positive, otherwise the session company's. The block
            // receives the stored (stamped) data, and its `Triple` result is unpacked by `fold`
            // below.
            withStoredDatabaseWriteAccess(
                source = saveSourceLabel(
                    canarias != null,
                    candidate,
                ),
                mutex = saveMutex,
                companyId = { candidate.companyId.takeIf { it > 0L } ?: company.id },
                snapshotConflict = snapshotConflictState,
                conflictDialog = showSnapshotConflictDialogState,
                loadedSnapshot = { lastSavedDataState.value },
                currentSnapshot = { opsDataState.value },
                save = saveStoredDataSafely,
                saveState = saveStateState,
                savedAt = lastSavedTimeState,
                warningShown = databaseSaveWarningShownState,
                conflictSilenced = reservationViewState,
                conflictReservationKey = reservationRetryKeyState,
            ) { stamped ->
                val persistedCandidate =
                    stamped.services.firstOrNull { it.id == candidate.id } ?: candidate
                // Without Canarias details the prepared request is sent as is. With details, the
                // payload is built from the stored copy of the candidate and the stored data,
                // falling back to the passed candidate when its id is not found.
                val generated =
                    if (canarias == null) {
                        api.create(token, request)
                    } else {
                        api.createCanariasQuote(
                            token,
                            canariasDecaPayload(
                                canarias,
                                request,
                                persistedCandidate,
                                stamped,
                                company,
                            ),
                        )
                    }
                // `null` here means no email was sent, and later selects the plain "sheet
                // generated" message.
                val sentToDriver =
                    if (!notifyDriver) {
                        null
                    } else {
                        val currentDriver =
                            stamped.drivers.firstOrNull {
                                // The driver is looked up in the stored data by the stored
                                // candidate's `driverId`, not in `driversState`.
                                it.id == persistedCandidate.driverId
                            }
                        if (currentDriver == null) {
                            // `error` throws `IllegalStateException` after the document has
                            // already been created, so the block ends without sending anything.
                            error("Conductor no encontrado al enviar la hoja")
                        }
                        // Sends the newly created document's id to the driver's email address. The
                        // returned value supplies the reminder times shown later.
                        api.sendToDriver(token, generated.id, currentDriver.email)
                    }
                // Bundles the stored data, created document and send result; `fold` reads them as
                // `first`, `second` and `third`.
                Triple(stamped, generated, sentToDriver)
            }.fold(
                onSuccess = { saved ->
                    val returnedDocument = saved.second
                    val savedCopy =
                        saved.first.services
                            .firstOrNull { it.id == candidate.id }
                            ?: candidate
                    withContext(Dispatchers.Main) {
                        // The seed becomes the stored copy of the service, falling back to the
                        // candidate, so the service screen shows what was actually saved.
                        serviceSeedState.value = savedCopy
                        // The message depends on the send result. When a send happened, its
                        // `reminderTimesUtc` are joined with " / " and labelled UTC.
                        showMessage(
                            messageState,
                            errorState,
                            if (saved.third == null) {
                                "Hoja de servicio generada."
                            } else {
                                "Conductor avisado por email. Recordatorios en ${
                                    saved.third!!.reminderTimesUtc.joinToString(" / ")
                                } UTC."
                            },
                        )
                    }
                    runCatching {
                        // The document list is refreshed from the server and the new reference
                        // appended, then duplicates are removed. Server [A, B] plus B gives [A,
                        // B]; server [A] plus C gives [A, C]. `runCatching` keeps a failed refresh
                        // from undoing the success path, and the old list stays as it was.
                        documentsState.value =
                            (api.documents(
                                companyPath(
                                    token,
                                    "documents",
                                    saved.first.companyId.takeIf { it > 0L }
                                        ?: company.id,
                                ),
                            ).map { it.reference } + returnedDocument.reference)
                                .distinct()
                    }
                    withContext(Dispatchers.Main) {
                        // Incrementing `reloadKeyState` signals readers of that key to reload.
                        // Busy is cleared only after the refresh attempt finishes.
                        reloadKeyState.value++
                        busyState.value = false
                    }
                },
                onFailure = { error ->
                    withContext(Dispatchers.Main) {
                        // Busy is cleared before the message is shown. `friendlyOperationError`
                        // builds the text from the error, the review-flag state and a fallback.
                        busyState.value = false
                        showMessage(
                            messageState,
                            errorState,
                            friendlyOperationError(
                                error,
                                documentOperationNeedsReviewState,
                                "No se pudo generar la hoja.",
                            ),
                            true,
                        )
                    }
                },
            )
        }
    }
}

/**
 * Defers the whole save to `saveServiceWithoutDeca` when invoked, passing the candidate last. No
 * sheet is created on this path.
 */
private fun saveWithoutDecaAction(
    candidate: PassengerService,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    snapshotConflictState: MutableState<Boolean>,
    serviceSeedState: MutableState<PassengerService?>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    saveMutex: Mutex,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    opsDataState: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    saveStateState: MutableState<String>,
    lastSavedTimeState: MutableState<Long>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<Boolean>,
    reservationRetryKeyState: MutableIntState,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    documentOperationNeedsReviewState: MutableState<Boolean>,
): () -> Unit = {
    saveServiceWithoutDeca(
        initialSession, token, scope, busyState,
        databaseReadyCompanyIdState, companyIdState, snapshotConflictState,
        serviceSeedState, messageState, errorState, saveMutex,
        showSnapshotConflictDialogState, lastSavedDataState, opsDataState, api,
        saveStateState, lastSavedTimeState, databaseSaveWarningShownState,
        reservationViewState, reservationRetryKeyState, currentQuoteIdentityState,
        documentOperationNeedsReviewState, candidate,
    )
}

/**
 * Adapts `generateDeca` to a callback that always receives details, so the Canarias path in
 * `generateDecaAction` is taken. The trailing `Unit` fixes the lambda's return type.
 */
private fun onCanariasDetailsConfirmed(
    generateDeca: (CanariasDetails?) -> Unit,
) = { details: CanariasDetails ->
    generateDeca(details)
    Unit
}

// Generates only if neither the quote identity nor the loaded data changed since the choice was offered.
private fun onGenerateDecaChosen(
    choiceIdentity: Triple<Long, Long, String>?,
    choiceSnapshot: PassengerOpsData,
    generateDeca: (CanariasDetails?) -> Unit,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    opsDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
): () -> Unit = {
    if (
        choiceIdentity == currentQuoteIdentityState.value &&
        opsDataState.value ==
        choiceSnapshot
    ) {
        // With `null` details, a service in a trip group goes to circuit confirmation, and any
        // other service gets a plain document create.
        generateDeca(null)
    } else {
        // Shown when either the quote identity or the ops data differs from what was captured, for
        // example after an edit made while the choice was open. Nothing is generated.
        showMessage(
            messageState,
            errorState,
            "El servicio cambió. Revisa la ficha antes de generar la hoja.",
            true,
        )
    }
}

// Opens the new-document screen for the service only if nothing changed since the choice was offered.
private fun onEditDecaChosen(
    choiceIdentity: Triple<Long, Long, String>?,
    choiceSnapshot: PassengerOpsData,
    candidate: PassengerService,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    opsDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    pendingDecaServiceIdState: MutableLongState,
    pendingCanariasServiceState: MutableState<PassengerService?>,
    draftState: MutableState<DecaDocument?>,
    revisionState: MutableState<DecaDocument?>,
    screenState: MutableState<String>,
): () -> Unit = {
    if (
        choiceIdentity == currentQuoteIdentityState.value &&
        opsDataState.value ==
        choiceSnapshot
    ) {
        // Records which service the pending document belongs to and keeps the candidate for a
        // possible Canarias step. The draft is built from the candidate, and `revisionState` is
        // cleared so the "new" screen starts a fresh document rather than a revision.
        pendingDecaServiceIdState.longValue = candidate.id
        pendingCanariasServiceState.value = candidate
        draftState.value = candidate.toDecaDraft()
        revisionState.value = null
        screenState.value = "new"
    } else {
        // Same stale-choice rule as `onGenerateDecaChosen`: no pending state is touched and the
        // screen does not change.
        showMessage(
            messageState,
            errorState,
            "El servicio cambió. Revisa la ficha antes de generar la hoja.",
            true,
        )
    }
}

/**
 * Only restores the seed. The current screen is left as it is, unlike `onOpenService`.
 */
private fun onReopenService(
    service: PassengerService,
    serviceSeedState: MutableState<PassengerService?>,
): () -> Unit = {
    serviceSeedState.value = service
}

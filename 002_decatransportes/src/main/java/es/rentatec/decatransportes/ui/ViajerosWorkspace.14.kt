/*
 * Turns per-service actions from the passenger list into changes on Compose state holders and, for
 * loads, into coroutine work. Each handler first sends vehicle tasks to the "vehicle_tasks"
 * screen, then reads and writes state only through the small read and set helpers. The load
 * handler checks the busy flag and that the loaded database belongs to the selected company,
 * raises the busy flag, and launches the block built by serviceLoadBlock in the given scope.
 * openServiceDeca picks one of five outcomes from the service status, its linked document and
 * whether that document is in the loaded history. unconfirmCircuit writes reset services back
 * through PassengerOpsStore.upsertServices.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Handlers for passenger service actions: unconfirming a circuit, opening or rectifying its
// DeCA, starting a guarded load, and filling the quote preview.

private fun startServiceLoad(
    api: DecaApiClient,
    company: CompanyAccess,
    token: String,
    opsDataState: MutableState<PassengerOpsData>,
    workOrderDeliveryState: MutableState<WorkOrderDeliveryStore>,
    workOrderCircuitServicesState: MutableState<List<PassengerService>>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    snapshotConflictState: MutableState<Boolean>,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    reservationViewState: MutableState<CompanyReservationView>,
    saveStateState: MutableState<SaveState>,
    lastSavedTimeState: MutableState<Long>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    lastSavedDataState: MutableState<String>,
    reservationRetryKeyState: MutableIntState,
    saveMutex: Mutex,
    scope: CoroutineScope,
    screenState: MutableState<String>,
    service: PassengerService
) {
    // Vehicle tasks are redirected before the busy check, so they open even while a load or save
    // is running.
    if (service.isVehicleTask()) {
        setScreen(screenState, "vehicle_tasks")
        return
    }
    // Rejects the click while another load or save holds the busy flag, or while the database was
    // loaded for a different company than the one selected. For example, a ready id of 3 with a
    // selected id of 5 shows the wait message and launches nothing.
    if (
        readBusy(busyState) ||
        readDatabaseReadyCompanyId(databaseReadyCompanyIdState) != readCompanyId(companyIdState)
    ) {
        showMessage(
            messageState = messageState,
            errorState = errorState,
            text = "Espera a que termine la carga o el guardado."
        )
        return
    }
    // The company id is read before the launch and passed to the block, so the block gets the id
    // that was current at the click.
    val targetCompanyId = readCompanyId(companyIdState)
    // The busy flag is raised synchronously, before the coroutine starts, so a second tap in
    // between fails the check above. Nothing in this function clears the flag; the launched block
    // receives busyState.
    setBusy(busyState, true)
    scope.launch(block = serviceLoadBlock(
        targetCompanyId = targetCompanyId,
        service = service,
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
        company = company,
        workOrderCircuitServicesState = workOrderCircuitServicesState,
        workOrderDeliveryState = workOrderDeliveryState,
        messageState = messageState,
        errorState = errorState,
        busyState = busyState
    ))
}

/**
 * Fills the quote preview states from the current ops data, billing profile and the chosen
 * service.
 */
private fun previewServiceQuote(
    company: CompanyAccess,
    opsDataState: MutableState<PassengerOpsData>,
    billingProfileState: MutableState<PassengerBillingProfile>,
    billingReadyCompanyIdState: MutableLongState,
    screenState: MutableState<String>,
    quotePreviewState: MutableState<PassengerService?>,
    quoteServicesPreviewState: MutableState<List<PassengerService>>,
    quoteCustomerPreviewState: MutableState<PassengerClient?>,
    quoteProfilePreviewState: MutableState<PassengerBillingProfile>,
    quoteProfileReadyPreviewState: MutableState<Boolean>,
    quoteExportBusyState: MutableState<Boolean>,
    quoteExportErrorState: MutableState<String?>,
    service: PassengerService
) {
    if (service.isVehicleTask()) {
        setScreen(screenState, "vehicle_tasks")
        return
    }
    // While a quote export is running, the click is dropped silently and every preview state keeps
    // its value.
    if (readQuoteExportBusy(quoteExportBusyState)) return
    setQuoteExportError(quoteExportErrorState, null)
    // toList gives the preview its own list, so later changes to the ops service list are not seen
    // through it.
    setQuoteServicesPreview(quoteServicesPreviewState, readOpsData(opsDataState).services.toList())
    setQuoteProfilePreview(
        quoteProfilePreviewState,
        readBillingProfile(billingProfileState).copy()
    )
    // The profile counts as ready only when the billing data was loaded for this company. A ready
    // id of 0 with company 5 yields false.
    setQuoteProfileReadyPreview(
        quoteProfileReadyPreviewState,
        readBillingReadyCompanyId(billingReadyCompanyIdState) == company.companyId
    )
    val storedClients = readOpsData(opsDataState).clients
    // The customer is matched by id only when the service has a positive clientId. Otherwise it is
    // matched by tax id, ignoring case, and only when the service's tax id is not blank, so "b123"
    // finds a stored "B123". When neither matches, the preview customer is null.
    setQuoteCustomerPreview(
        quoteCustomerPreviewState,
        storedClients.firstOrNull { it.id == service.clientId && service.clientId > 0L }
            ?: storedClients.firstOrNull { !service.clientTaxId.isBlank() && it.taxId.equals(service.clientTaxId, true) }
    )
    setQuotePreview(quotePreviewState, service.copy())
}

/**
 * Works on the whole circuit at once: if any service has started or finished, none is changed. An
 * empty list passes the check, writes nothing new and still shows the success message.
 */
private fun unconfirmCircuit(
    company: CompanyAccess,
    opsDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    services: List<PassengerService>
) {
    val hasOperationalMilestone = services.any {
        it.status == PassengerServiceStatus.IN_PROGRESS || it.status == PassengerServiceStatus.COMPLETED
    }
    if (hasOperationalMilestone) {
        showMessage(
            messageState,
            errorState,
            "No se puede desconfirmar: hay una jornada iniciada o finalizada. Rectifica o cancela la operativa correspondiente.",
            true
        )
        return
    }
    // Back to planned; the driver-side acknowledgement returns to pending.
    val reset = services.map {
        it.copy(
            status = PassengerServiceStatus.PLANNED,
            driverAckStatus = "pending",
            driverAckAt = "",
            driverAckBy = "",
            driverAckNote = "",
            driverAckRevision = 0
        )
    }
    // The reset copies go to upsertServices together with the current ops data and the company id,
    // and the returned data replaces opsDataState.
    setOpsData(
        opsDataState,
        PassengerOpsStore.upsertServices(
            companyId = company.companyId,
            data = readOpsData(opsDataState),
            services = reset
        )
    )
    showMessage(
        messageState,
        errorState,
        "Circuito desconfirmado. Vuelve a Planificado y deja de mostrarse como servicio activo al conductor. Los DeCA ya generados se conservan."
    )
}

/**
 * The order of the when branches matters. The later branches rely on the earlier ones having
 * failed, so reordering them changes which action a service gets.
 */
private fun openServiceDeca(
    api: DecaApiClient,
    token: String,
    initialSession: SessionPayload,
    company: CompanyAccess,
    currentQuoteIdentityState: State<String>,
    opsDataState: MutableState<PassengerOpsData>,
    documentsState: MutableState<List<DecaDocument>>,
    documentOperationNeedsReviewState: MutableState<Boolean>,
    pendingDecaServiceIdState: MutableLongState,
    pendingCanariasServiceState: MutableState<PassengerService?>,
    pendingCanariasChoiceState: MutableState<SaveMode?>,
    draftState: MutableState<DecaDocument?>,
    revisionState: MutableState<DecaDocument?>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    screenState: MutableState<String>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    snapshotConflictState: MutableState<Boolean>,
    driversState: MutableState<List<DeCADriver>>,
    missingServiceDecaDataState: MutableState<MissingServiceDecaData?>,
    saveMutex: Mutex,
    scope: CoroutineScope,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    lastSavedDataState: MutableState<String>,
    saveStateState: MutableState<SaveState>,
    lastSavedTimeState: MutableState<Long>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<CompanyReservationView>,
    reservationRetryKeyState: MutableIntState,
    column: ColumnScope,
    service: PassengerService
) {
    if (service.isVehicleTask()) {
        setScreen(screenState, "vehicle_tasks")
        return
    }
    // School routes are checked after vehicle tasks and handled on their own screen.
    if (service.isSchoolRoute()) {
        setScreen(screenState, "school_routes")
        return
    }
    // The linked document is looked up only in the documents already loaded. It is null when that
    // page of history has not been loaded.
    val associatedDoc = readDocuments(documentsState).firstOrNull { it.id == service.decaDocumentId }
    when {
        // A new DeCA is requested only for a confirmed service with no linked document that is not
        // part of a trip group. A confirmed service with tripGroupId 7 and no DeCA falls through
        // to the plain draft branch.
        service.status == PassengerServiceStatus.CONFIRMED &&
            service.decaDocumentId <= 0L &&
            service.tripGroupId == 0L -> {
            requestPendingServiceDeca(
                api = api,
                token = token,
                initialSession = initialSession,
                company = company,
                currentQuoteIdentityState = currentQuoteIdentityState,
                opsDataState = opsDataState,
                messageState = messageState,
                errorState = errorState,
                busyState = busyState,
                databaseReadyCompanyIdState = databaseReadyCompanyIdState,
                companyIdState = companyIdState,
                snapshotConflictState = snapshotConflictState,
                driversState = driversState,
                missingServiceDecaDataState = missingServiceDecaDataState,
                saveMutex = saveMutex,
                scope = scope,
                showSnapshotConflictDialogState = showSnapshotConflictDialogState,
                lastSavedDataState = lastSavedDataState,
                saveStateState = saveStateState,
                lastSavedTimeState = lastSavedTimeState,
                databaseSaveWarningShownState = databaseSaveWarningShownState,
                reservationViewState = reservationViewState,
                reservationRetryKeyState = reservationRetryKeyState,
                documentsState = documentsState,
                documentOperationNeedsReviewState = documentOperationNeedsReviewState,
                pendingDecaServiceIdState = pendingDecaServiceIdState,
                pendingCanariasServiceState = pendingCanariasServiceState,
                draftState = draftState,
                revisionState = revisionState,
                screenState = screenState,
                pendingCanariasChoiceState = pendingCanariasChoiceState,
                service = service
            )
        }
        // The service is linked, not flagged for update and its document is loaded, so the PDF is
        // downloaded and opened. Any exception is caught and shown as an error, using the
        // exception's message or a fallback text.
        service.decaDocumentId > 0L && !service.decaNeedsUpdate && associatedDoc != null -> {
            column.runCatching {
                DesktopFiles.downloadAndOpenPdf(associatedDoc.pdfUrl, "DeCA-${associatedDoc.id}.pdf")
            }.onSuccess { showMessage(messageState, errorState, "DeCA #${associatedDoc.id} abierto.") }
                .onFailure {
                    showMessage(messageState, errorState, it.message ?: "No se pudo abrir el DeCA.", true)
                }
        }
        // The same linked, up-to-date case, but the document is not in the loaded history, so the
        // user is sent to the documents screen to load more.
        service.decaDocumentId > 0L && !service.decaNeedsUpdate -> {
            showMessage(
                messageState,
                errorState,
                "El DeCA está vinculado, pero no está en el histórico cargado. Ábrelo desde Hojas DeCA y usa 'Cargar más' si es necesario.",
                true
            )
            setScreen(screenState, "documents")
        }
        // Every linked service reaching this branch has decaNeedsUpdate set, so this is the
        // rectification path. It needs the linked document loaded and its Canarias data known
        // before a draft is prepared.
        service.decaDocumentId > 0L -> {
            if (associatedDoc == null) {
                showMessage(
                    messageState,
                    errorState,
                    "La hoja vinculada no está en el historial cargado. Usa 'Cargar más hojas' antes de rectificar.",
                    true
                )
                setScreen(screenState, "documents")
                return
            }
            if (!associatedDoc.canariasKnown) {
                showMessage(
                    messageState,
                    errorState,
                    "No se pueden comprobar los datos de Canarias. Actualiza el servidor antes de rectificar.",
                    true
                )
                return
            }
            // The draft is built from the service and paired with the linked document as its
            // revision. Any pending Canarias service is cleared before the "new" screen opens.
            setPendingDecaServiceId(pendingDecaServiceIdState, service.id)
            setPendingCanariasService(pendingCanariasServiceState, null)
            setDraft(draftState, service.toDecaDraft())
            setRevision(revisionState, associatedDoc)
            setScreen(screenState, "new")
        }
        else -> {
            // Covers services with no linked DeCA that did not qualify for a request, such as
            // planned services or grouped confirmed ones. They get a fresh draft with no revision.
            setPendingDecaServiceId(pendingDecaServiceIdState, service.id)
            setPendingCanariasService(pendingCanariasServiceState, null)
            setDraft(draftState, service.toDecaDraft())
            setRevision(revisionState, null)
            setScreen(screenState, "new")
        }
    }
}

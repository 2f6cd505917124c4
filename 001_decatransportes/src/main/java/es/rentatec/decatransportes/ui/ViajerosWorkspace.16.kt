/*
 * Event handlers for the passenger workspace that check guard conditions on Compose state holders
 * and then route control to unshown helpers and task functions. Each handler receives the shared
 * state it reads or writes as explicit parameters, such as busy flags, ready-company ids, message
 * and error slots, and ops and billing data. Synchronous checks run first, and slow work is then
 * started on the given CoroutineScope so the handler returns at once. The quote-export path sets
 * busy before launching. The invoice path picks between resubmitting a journaled pending request
 * and building a new one from the draft.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.invoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Handles a tap on a service. Vehicle tasks are sent to the vehicle task screen. Other services
 * are refused while busy or while the loaded database belongs to another company. Circuit stages
 * are parked in workOrderCircuitChoice. Any other service goes straight to prepareWorkOrder with
 * the full set of shared state.
 */
private fun onServiceSelected(
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    workOrderCircuitChoice: MutableState<PassengerService?>,
    scope: CoroutineScope,
    currentQuoteIdentity: State<QuoteSnapshotIdentity?>,
    snapshotConflict: MutableState<PassengerOpsData?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<String?>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<PassengerSaveState>,
    lastSavedTime: MutableState<LocalTime?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<ReservationViewState?>,
    reservationRetryKey: MutableIntState,
    drivers: MutableState<List<DriverConversionOption>>,
    company: CompanyAccess,
    workOrderCircuitServices: MutableState<List<PassengerService>>,
    workOrderRecipientId: MutableLongState,
    workOrderRecipientName: MutableState<String>,
    workOrderDelivery: MutableState<WorkOrderDelivery?>,
    service: PassengerService
) {
    // This check runs before the busy guard, so vehicle tasks still open their screen during a
    // load or save.
    if (service.isVehicleTask) {
        setScreen(screen, "vehicle_tasks")
        return
    }
    // The ready id must equal the current company id. For example, after switching from company 7
    // to company 9, a ready id still at 7 makes this refuse the selection with a message.
    if (isBusy(busy) || databaseReadyCompanyIdValue(databaseReadyCompanyId) != companyIdValue(companyId)) {
        showMessage(message, error, "Espera a que termine la carga o el guardado.")
        return
    }
    // A circuit stage is not prepared here; it is only stored in workOrderCircuitChoice, and
    // whatever observes that state continues from there.
    if (service.isCircuitStage) {
        setWorkOrderCircuitChoice(workOrderCircuitChoice, service)
    } else {
        // Passes every state holder by name, so prepareWorkOrder can check and update the same
        // busy, save and snapshot state that this handler just read.
        prepareWorkOrder(
            scope = scope,
            busy = busy,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            message = message,
            error = error,
            currentQuoteIdentity = currentQuoteIdentity,
            snapshotConflict = snapshotConflict,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            lastSavedData = lastSavedData,
            opsData = opsData,
            saveMutex = saveMutex,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            drivers = drivers,
            company = company,
            workOrderCircuitServices = workOrderCircuitServices,
            workOrderRecipientId = workOrderRecipientId,
            workOrderRecipientName = workOrderRecipientName,
            workOrderDelivery = workOrderDelivery,
            service = service
        )
    }
}

/**
 * Starts a quote export for a service. Vehicle tasks only navigate, and the request is dropped
 * while a general or export operation is running. Otherwise busy is marked and quoteExportTask
 * runs in the scope with an identity snapshot to compare against.
 */
private fun onQuoteExportRequested(
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    quoteExportBusy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    company: CompanyAccess,
    api: DecaApiClient,
    currentQuoteIdentity: State<QuoteSnapshotIdentity?>,
    independentQuoteToOpen: MutableState<OpenQuote?>,
    quoteExportError: MutableState<String?>,
    opsData: MutableState<PassengerOpsData>,
    quoteServicesPreview: MutableState<List<PassengerService>>,
    billingProfile: MutableState<PassengerBillingProfile?>,
    quoteProfilePreview: MutableState<PassengerBillingProfile?>,
    billingReadyCompanyId: MutableLongState,
    quoteProfileReadyPreview: MutableState<Boolean>,
    quoteCustomerPreview: MutableState<PassengerCustomer?>,
    quotePreview: MutableState<OpenQuote?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    service: PassengerService
) {
    // Same vehicle-task shortcut as in onServiceSelected, taken before any busy check.
    if (service.isVehicleTask) {
        setScreen(screen, "vehicle_tasks")
        return
    }
    // Unlike onServiceSelected, a busy state returns silently with no message.
    if (isBusy(busy) || isQuoteExportBusy(quoteExportBusy)) return
    // Identity captured at launch time so the export can detect a company or session switch.
    val expectedIdentity = Triple(companyIdValue(companyId), initialSession.account.id, token)
    // Busy is set synchronously, before the coroutine starts, so a second tap arriving before the
    // task begins is rejected by the guard above. This handler never clears it; busy is handed to
    // quoteExportTask.
    setBusy(busy, true)
    // The export runs asynchronously, and this function returns as soon as it has launched.
    scope.launch {
        quoteExportTask(
            service = service,
            expectedIdentity = expectedIdentity,
            company = company,
            api = api,
            currentQuoteIdentity = currentQuoteIdentity,
            independentQuoteToOpen = independentQuoteToOpen,
            screen = screen,
            quoteExportError = quoteExportError,
            opsData = opsData,
            quoteServicesPreview = quoteServicesPreview,
            billingProfile = billingProfile,
            quoteProfilePreview = quoteProfilePreview,
            billingReadyCompanyId = billingReadyCompanyId,
            quoteProfileReadyPreview = quoteProfileReadyPreview,
            quoteCustomerPreview = quoteCustomerPreview,
            quotePreview = quotePreview,
            message = message,
            error = error,
            busy = busy
        )
    }
}

/**
 * Issues or resumes an invoice for a service. The checks run in order: vehicle tasks are rejected,
 * then billing must be loaded for this company, then any pending journal entry takes priority. A
 * new request is built from the draft only when safe retry is allowed and the journal has loaded
 * without error. Every refusal writes a user message.
 */
private fun onInvoiceRequested(
    company: CompanyAccess,
    columnScope: ColumnScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    billingReadyCompanyId: MutableLongState,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    companyId: MutableState<Long>,
    acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceRequest?>,
    invoiceSubmissionError: MutableState<String?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceSnapshotIdentity?>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<PassengerBillingProfile?>,
    billingInvoiceSeries: MutableState<List<PassengerBillingSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    service: PassengerService,
    draft: PassengerInvoiceDraft
) {
    // Vehicle tasks never reach billing, whatever draft is passed.
    if (service.isVehicleTask) {
        showMessage(message, error, "Los encargos internos de vehículo no se facturan.", true)
        return
    }
    // The comparison is against company.companyId, not the companyId state used elsewhere, so
    // billing data loaded for a different company blocks issuance.
    if (billingReadyCompanyIdValue(billingReadyCompanyId) != company.companyId) {
        showMessage(
            message,
            error,
            "La facturación todavía no ha terminado de cargar. Pulsa Facturación · Actualizar y vuelve a intentarlo.",
            true
        )
        return
    }
    // A pending journal entry is only resubmitted for its own service; other services must wait.
    if (invoicePendingValue(invoicePending) != null) {
        // For the same service, the stored journal request is resubmitted as it is, and the draft
        // passed to this call is ignored.
        if (invoicePendingValue(invoicePending)!!.request.serviceId == service.id) {
            submitInvoice(
                billingIssuanceEnabled = billingIssuanceEnabled,
                billingIssuanceBlockedReason = billingIssuanceBlockedReason,
                initialSession = initialSession,
                token = token,
                scope = scope,
                busy = busy,
                invoiceJournalLoading = invoiceJournalLoading,
                invoiceJournalError = invoiceJournalError,
                message = message,
                error = error,
                invoicePending = invoicePending,
                companyId = companyId,
                acceptedQuoteInvoice = acceptedQuoteInvoice,
                invoiceSubmissionError = invoiceSubmissionError,
                invoiceJournal = invoiceJournal,
                api = api,
                currentInvoiceIdentity = currentInvoiceIdentity,
                invoiceComposerOpen = invoiceComposerOpen,
                invoices = invoices,
                billingProfile = billingProfile,
                billingInvoiceSeries = billingInvoiceSeries,
                invoiceAcknowledgedSequence = invoiceAcknowledgedSequence,
                request = invoicePendingValue(invoicePending)!!.request
            )
        } else {
            // A pending entry for another service blocks every new invoice until it is recovered;
            // nothing is submitted.
            showMessage(message, error, "Recupera primero la factura pendiente desde el aviso superior.", true)
        }
        // Both branches stop here, so a pending entry never falls through to building a new
        // request.
        return
    }
    // All three conditions must hold: the safe-retry flag is set, the journal is not loading, and
    // no journal error is recorded. If any of them fails, control drops to the generic refresh
    // message at the end.
    if (isBillingSafeInvoiceRetry(billingSafeInvoiceRetry) &&
        !isInvoiceJournalLoading(invoiceJournalLoading) &&
        invoiceJournalErrorValue(invoiceJournalError) == null
    ) {
        // Match the client by id first, then fall back to its tax id.
        val originClient = opsDataValue(opsData).clients.firstOrNull {
            // The id must be positive, so a service with clientId 0 never matches a client by id,
            // even a client whose id is 0.
            it.id == service.clientId && service.clientId > 0
        } ?: opsDataValue(opsData).clients.firstOrNull {
            // A blank service tax id never matches, which stops it from pairing with a client
            // whose tax id is also blank; the comparison ignores case.
            it.taxId.equals(service.clientTaxId, ignoreCase = true) && service.clientTaxId.isNotBlank()
        }
        // runCatching turns any exception thrown while building the request into a failure result,
        // so an invalid draft produces a message instead of a crash. originClient may be null when
        // neither lookup matched.
        columnScope.runCatching {
            invoicePendingRequest(
                company.companyId,
                service,
                opsDataValue(opsData).services,
                originClient,
                draft
            )
        }.onSuccess {
            // The freshly built request is submitted through the same submitInvoice path used for
            // a pending retry.
            submitInvoice(
                billingIssuanceEnabled = billingIssuanceEnabled,
                billingIssuanceBlockedReason = billingIssuanceBlockedReason,
                initialSession = initialSession,
                token = token,
                scope = scope,
                busy = busy,
                invoiceJournalLoading = invoiceJournalLoading,
                invoiceJournalError = invoiceJournalError,
                message = message,
                error = error,
                invoicePending = invoicePending,
                companyId = companyId,
                acceptedQuoteInvoice = acceptedQuoteInvoice,
                invoiceSubmissionError = invoiceSubmissionError,
                invoiceJournal = invoiceJournal,
                api = api,
                currentInvoiceIdentity = currentInvoiceIdentity,
                invoiceComposerOpen = invoiceComposerOpen,
                invoices = invoices,
                billingProfile = billingProfile,
                billingInvoiceSeries = billingInvoiceSeries,
                invoiceAcknowledgedSequence = invoiceAcknowledgedSequence,
                request = it
            )
        }.onFailure {
            // When the exception has no message, a generic prompt to review the draft is stored
            // instead.
            setInvoiceSubmissionError(invoiceSubmissionError, it.message ?: "Revisa el borrador de factura.")
            // The message shown is read back from invoiceSubmissionError, so the banner and the
            // stored error carry the same text.
            showMessage(message, error, invoiceSubmissionErrorValue(invoiceSubmissionError)!!, true)
        }
        return
    }
    // This is reached when safe retry is off, or the journal is still loading, or the journal
    // reported an error.
    setInvoiceSubmissionError(invoiceSubmissionError, "Actualiza la facturación del servidor y resuelve los avisos pendientes antes de emitir.")
    showMessage(message, error, invoiceSubmissionErrorValue(invoiceSubmissionError)!!, true)
}

/**
 * Records the invoice chosen for payment handling by storing it in paymentInvoice; nothing is
 * launched.
 */
private fun onPaymentInvoiceSelected(
    paymentInvoice: MutableState<PassengerInvoice?>,
    selected: PassengerInvoice
) {
    setPaymentInvoice(paymentInvoice, selected)
}

/**
 * Saves a billing profile by launching billingProfileSaveTask in the scope. There is no busy check
 * here, and the task receives every billing state holder it may refresh, from invoices and series
 * to API versions, capability and edition.
 */
private fun onBillingProfileSaved(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<PassengerBillingSeries>>,
    verifactuCapability: MutableState<es.rentatec.decatransportes.model.PassengerVerifactuCapability>,
    billingEdition: MutableState<es.rentatec.decatransportes.model.PassengerBillingEdition?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    profile: PassengerBillingProfile
) {
    scope.launch {
        billingProfileSaveTask(
            busy = busy,
            api = api,
            token = token,
            company = company,
            profile = profile,
            billingProfile = billingProfile,
            invoices = invoices,
            billingSafeInvoiceRetry = billingSafeInvoiceRetry,
            electronicInvoiceApiVersion = electronicInvoiceApiVersion,
            billingWorkspaceApiVersion = billingWorkspaceApiVersion,
            billingInvoiceSeries = billingInvoiceSeries,
            verifactuCapability = verifactuCapability,
            billingEdition = billingEdition,
            message = message,
            error = error
        )
    }
}

/**
 * Runs invoiceFirstTask for one invoice. The company id is read into a plain Long before launch
 * and passed with the API client, token and message slots.
 */
private fun onInvoiceFirstAction(
    company: CompanyAccess,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoice: PassengerInvoice
) {
    val companyId = company.companyId
    scope.launch { invoiceFirstTask(invoice, companyId, api, token, message, error) }
}

/**
 * Same shape as onInvoiceFirstAction, but it runs invoiceSecondTask.
 */
private fun onInvoiceSecondAction(
    company: CompanyAccess,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoice: PassengerInvoice
) {
    val companyId = company.companyId
    scope.launch { invoiceSecondTask(invoice, companyId, api, token, message, error) }
}

/**
 * Same shape again, but it runs invoiceThirdTask; only the task function differs.
 */
private fun onInvoiceThirdAction(
    company: CompanyAccess,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoice: PassengerInvoice
) {
    val companyId = company.companyId
    scope.launch { invoiceThirdTask(invoice, companyId, api, token, message, error) }
}

/**
 * Last of the four parallel invoice actions; it runs invoiceFourthTask with the captured company
 * id.
 */
private fun onInvoiceFourthAction(
    company: CompanyAccess,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoice: PassengerInvoice
) {
    val companyId = company.companyId
    scope.launch { invoiceFourthTask(invoice, companyId, api, token, message, error) }
}

/**
 * Changes an invoice's paid flag through invoicePaidTask. It also hands the task the same billing
 * state holders as the profile save, so they can be updated afterwards.
 */
private fun onInvoicePaidChanged(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<PassengerBillingSeries>>,
    verifactuCapability: MutableState<es.rentatec.decatransportes.model.PassengerVerifactuCapability>,
    billingEdition: MutableState<es.rentatec.decatransportes.model.PassengerBillingEdition?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoice: PassengerInvoice,
    paid: Boolean
) {
    // A busy state drops the change silently. Unlike the quote export, busy is not set here before
    // launch; it is passed on to invoicePaidTask.
    if (isBusy(busy)) return
    scope.launch {
        invoicePaidTask(
            busy = busy,
            api = api,
            token = token,
            company = company,
            invoice = invoice,
            paid = paid,
            billingProfile = billingProfile,
            invoices = invoices,
            billingSafeInvoiceRetry = billingSafeInvoiceRetry,
            electronicInvoiceApiVersion = electronicInvoiceApiVersion,
            billingWorkspaceApiVersion = billingWorkspaceApiVersion,
            billingInvoiceSeries = billingInvoiceSeries,
            verifactuCapability = verifactuCapability,
            billingEdition = billingEdition,
            message = message,
            error = error
        )
    }
}

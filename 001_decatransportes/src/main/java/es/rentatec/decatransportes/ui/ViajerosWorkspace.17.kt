package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoicePaymentSummary
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Goes on to submitInvoice only when three checks pass together: the electronic invoice API
 * version is at least 1, no journal entry is pending, and safe retry is enabled. Otherwise it
 * shows the rectify warning with the last argument set to true. For example, version 2, no pending
 * entry and retry on submits; version 0 shows the message.
 */
private fun electronicInvoiceRectify(
    electronicInvoiceApiVersion: MutableIntState,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    companyId: MutableState<String?>,
    acceptedQuoteInvoice: MutableState<InvoiceDraft?>,
    invoiceSubmissionError: MutableState<InvoiceSubmissionFailure?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceCompanyIdentityCore?>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<BillingProfileData?>,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    pending: InvoicePendingRequest
) {
    // This check is stricter than the one in billingIssuanceEmit: any pending entry blocks
    // rectification, even one with the same key. Journal loading and journal error state are not
    // checked here.
    if (readElectronicInvoiceApiVersion(electronicInvoiceApiVersion) >= 1 && readInvoicePending(invoicePending) == null && readBillingSafeInvoiceRetry(billingSafeInvoiceRetry)) {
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
            pending = pending
        )
    } else {
        showMessage(
            message,
            error,
            "Actualiza la facturación o recupera el envío pendiente antes de rectificar.",
            true
        )
    }
}

/**
 * Stores the chosen invoice in the fiscal invoice state holder.
 */
private fun fiscalInvoiceSelected(fiscalInvoice: MutableState<PassengerInvoice?>, it: PassengerInvoice) {
    writeFiscalInvoice(fiscalInvoice, it)
}

private fun selectedServicesTask(
    scope: CoroutineScope,
    company: CompanyAccess,
    message: MutableState<String?>,
    error: MutableState<String?>,
    selected: List<PassengerInvoice>
) {

    // Starts the coroutine built by selectedServicesBlock in the caller's scope and returns at
    // once. It does not wait for the work, so the message and error results arrive later through
    // the state holders.
    scope.launch(block = selectedServicesBlock(company, selected, message, error))
}

/**
 * Issues an invoice through submitInvoice once the billing workspace is usable and no other
 * request is pending. Each refusal shows a specific message, with the last argument set to true.
 */
private fun billingIssuanceEmit(
    billingWorkspaceApiVersion: MutableIntState,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    companyId: MutableState<String?>,
    acceptedQuoteInvoice: MutableState<InvoiceDraft?>,
    invoiceSubmissionError: MutableState<InvoiceSubmissionFailure?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceCompanyIdentityCore?>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<BillingProfileData?>,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    pending: InvoicePendingRequest
) {
    // Reads the pending entry once, so the key comparison below uses a single snapshot of the
    // state.
    val entryPending = readInvoicePending(invoicePending)
    when {
        // Any one of these blocks issuing: billing workspace API version below 1, safe retry
        // turned off, the journal still loading, or a journal error present.
        readBillingWorkspaceApiVersion(billingWorkspaceApiVersion) < 1 || !readBillingSafeInvoiceRetry(billingSafeInvoiceRetry) || readInvoiceJournalLoading(invoiceJournalLoading) || readInvoiceJournalError(invoiceJournalError) != null -> {
            showMessage(
                message,
                error,
                "Actualiza la facturación antes de emitir.",
                true
            )
        }

        // A pending entry blocks issuing only when its request key differs from this request's
        // key. If a pending entry has key A and this request also has key A, it falls through to
        // submitInvoice and is sent again; a request with key B gets this message instead.
        entryPending != null && entryPending.request.key != pending.key -> {
            showMessage(
                message,
                error,
                "Recupera primero la factura pendiente.",
                true
            )
        }

        else -> submitInvoice(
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
            pending = pending
        )
    }
}

private fun paymentsFetch(
    api: DecaApiClient,
    token: String,
    selected: PassengerInvoice,
    companyId: MutableState<String?>
): InvoicePaymentsData {

    // Uses the company id held in state at call time and the selected invoice's id, and returns
    // whatever the client returns.
    return api.invoicePayments(token, readCompanyId(companyId), selected.id)
}

private fun paymentsSubmit(
    api: DecaApiClient,
    token: String,
    companyId: MutableState<String?>,
    it: InvoicePaymentRequest
): InvoicePaymentsData {

    // Sends the payment request under the company id read from state at call time, and passes the
    // client's result straight back.
    return api.submitInvoicePayment(token, readCompanyId(companyId), it)
}

private fun paymentSummaryApplied(
    invoices: MutableState<List<PassengerInvoice>>,
    selected: PassengerInvoice,
    summary: InvoicePaymentSummary
) {
    // Rewrites only the invoice whose id matches the selection. Status becomes PAID only when
    // paymentState is exactly "paid"; any other value sets ISSUED. The summary is stored either
    // way. If no id matches, the list keeps the same contents, but a new list is still written.
    writeInvoices(invoices, readInvoices(invoices).map {
        if (it.id != selected.id) it else it.copy(
            status = if (summary.paymentState == "paid") PassengerInvoiceStatus.PAID else PassengerInvoiceStatus.ISSUED,
            paymentSummary = summary
        )
    })
}

private fun verifactuOperationRun(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    verifactuCapability: MutableState<VerifactuCapabilityCore?>,
    it: PendingVerifactuOperation
): VerifactuAcknowledgement {

    // Takes the company id from CompanyAccess rather than from the companyId state used by the
    // payment helpers. It also passes the Verifactu capability as it stands when the call is made.
    return api.verifactuOperation(token, company.companyId, it, readVerifactuCapability(verifactuCapability))
}

private fun serviceSeedFromService(
    serviceSeed: MutableState<PassengerService?>,
    screen: MutableState<String>,
    service: PassengerService
) {
    // The seed is written before the screen changes, so the services screen already has it when it
    // opens.
    writeServiceSeed(serviceSeed, service)
    setScreen(screen, "services")
}

private fun collaboratorServiceRequested(
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<String?>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    collaboratorWorkOrderServices: MutableState<List<PassengerService>>,
    service: PassengerService
) {
    // Wraps the single service in a one-element list, so the shared work order routine serves both
    // single and batch requests.
    requestCollaboratorWorkOrder(company, busy, databaseReadyCompanyId, companyId, snapshotConflict, opsData, lastSavedData, message, error, collaboratorWorkOrderServices, listOf(service))
}

private fun workshopVehicleSaved(
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    vehicle: PassengerVehicle
) {
    // The vehicle is upserted into ops data first. This handler writes no other state until the
    // favorites step below.
    writeOpsData(opsData, PassengerOpsStore.upsertVehicle(company.companyId, readOpsData(opsData), vehicle))
    // The vehicle is saved as a favorite using its internal name and plate, scoped to the VIAJEROS
    // module and this company.
    FavoritesStore.saveVehicle(
        ProductModule.VIAJEROS,
        company.companyId,
        SavedVehicle(
            vehicle.internalName,
            vehicle.plate
        )
    )
    // Reloads the favorites list from the store rather than adding the vehicle locally, so the
    // saved vehicles shown match what FavoritesStore holds.
    writeSavedVehicles(savedVehicles, FavoritesStore.vehicles(ProductModule.VIAJEROS, company.companyId))
    // Called without the fourth argument that the warning messages in this file pass as true.
    showMessage(
        message,
        error,
        "Ficha de taller actualizada. Comprueba el estado del guardado en la barra superior."
    )
}

private fun vehicleServiceSelected(
    serviceSeed: MutableState<PassengerService?>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String?>,
    error: MutableState<String?>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<((Boolean) -> Unit)?>,
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PendingCanariasService?>,
    draft: MutableState<InvoiceDraft?>,
    revision: MutableState<Int>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<String?>,
    service: PassengerService
) {
    // Writes the seed first and then goes through selectWorkspace with "services". Unlike
    // serviceSeedFromService, which sets the screen directly, the switch here goes through
    // selectWorkspace, which also receives the same serviceSeed holder.
    writeServiceSeed(serviceSeed, service)
    selectWorkspace(
        fiscalTest = fiscalTest,
        marketplace = marketplace,
        company = company,
        message = message,
        error = error,
        screen = screen,
        quoteBusy = quoteBusy,
        quoteHasUnsaved = quoteHasUnsaved,
        quoteExitAction = quoteExitAction,
        busy = busy,
        helpOpen = helpOpen,
        pendingDecaServiceId = pendingDecaServiceId,
        pendingCanariasService = pendingCanariasService,
        serviceSeed = serviceSeed,
        draft = draft,
        revision = revision,
        focusedInvoiceId = focusedInvoiceId,
        focusedDocumentId = focusedDocumentId,
        dispatchSeedDay = dispatchSeedDay,
        requested = "services"
    )
}

private fun busyChanged(busy: MutableState<Boolean>, value: Boolean) {
    // Forwards the new busy flag to the shared state writer.
    writeBusy(busy, value)
}

private fun clientSelectedIgnored(it: PassengerClient) {
}


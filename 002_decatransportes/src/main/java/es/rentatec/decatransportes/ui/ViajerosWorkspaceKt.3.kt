/*
 * Guards and callback builders for the passenger billing screen: issuing an invoice for a service,
 * rectifying it, resending a pending request, and per-invoice actions such as email, PDF, cancel,
 * reissue, paid flag and export. All state lives in Compose state holders that the caller passes
 * in, so each function reads and writes the same shared values rather than owning any. Every path
 * that reaches submitInvoice first checks the pending journal entry and the billing readiness
 * flags, so one unresolved request blocks new ones. Most builders return lambdas that capture
 * scope, api, token and company and launch the real work in a coroutine.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoicePendingRequest
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import kotlinx.coroutines.launch

/**
 * Runs a chain of early-return checks and reaches submitInvoice only when all pass. A vehicle task
 * is refused first, then a company whose billing data is not loaded, then a pending entry, then
 * stale journal flags. Only after those is a new request built from the draft.
 */
private fun ColumnScope.issueInvoiceForService(
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    billingReadyCompanyId: MutableLongState,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    companyId: MutableState<Long>,
    invoiceSubmissionError: MutableState<String?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceIdentity>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<PassengerBillingProfile?>,
    billingInvoiceSeries: MutableState<List<BillingInvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    service: PassengerService,
    draft: PassengerInvoiceDraft,
) {
    // Vehicle tasks stop here before any billing state is read, so they get this message even when
    // billing is not loaded.
    if (service.isVehicleTask) {
        showMessage(message, error, "Los encargos internos de vehículo no se facturan.", true)
        return
    }
    // The ready id must match the current company exactly. Right after a switch from company 3 to
    // company 7, the ready id still holds 3, so issuing is refused until billing reloads for 7.
    if (billingReadyCompanyId.longValue != company.companyId) {
        showMessage(
            message,
            error,
            "La facturación todavía no ha terminado de cargar. Pulsa Facturación · Actualizar y vuelve a intentarlo.",
            true
        )
        return
    }
    // A pending request for the same service is resent; any other one must be recovered first.
    if (invoicePending.value != null) {
        // For the same service, the stored journal request is resent unchanged instead of building
        // a new one from the draft. The retry then carries the same request, and any draft edits
        // made since are ignored.
        if (invoicePending.value!!.request.serviceId == service.id) {
            submitInvoice(
                billingIssuanceEnabled,
                billingIssuanceBlockedReason,
                initialSession,
                token,
                scope,
                busy,
                invoiceJournalLoading,
                invoiceJournalError,
                message,
                error,
                invoicePending,
                companyId,
                invoiceSubmissionError,
                invoiceJournal,
                api,
                currentInvoiceIdentity,
                invoiceComposerOpen,
                invoices,
                billingProfile,
                billingInvoiceSeries,
                invoiceAcknowledgedSequence,
                invoicePending.value!!.request
            )
        } else {
            // A pending entry for a different service blocks this one entirely; nothing is built
            // or sent.
            showMessage(message, error, "Recupera primero la factura pendiente desde el aviso superior.", true)
        }
        // Returning here means a pending entry always ends the call, whether it was resent or
        // refused.
        return
    }
    // Each of the three flags blocks on its own: retry not confirmed safe, journal still loading,
    // or a journal error. The message is also stored in invoiceSubmissionError so it stays visible
    // after the transient message.
    if (!billingSafeInvoiceRetry.value || invoiceJournalLoading.value || invoiceJournalError.value != null) {
        invoiceSubmissionError.value =
            "Actualiza la facturación del servidor y resuelve los avisos pendientes antes de emitir."
        showMessage(message, error, invoiceSubmissionError.value!!, true)
        return
    }
    // Match the client by id first, then by tax id.
    val client = opsData.value.clients.firstOrNull { it.id == service.clientId && service.clientId > 0L }
        ?: opsData.value.clients.firstOrNull { it.taxId.equals(service.clientTaxId, ignoreCase = true) && service.clientTaxId.isNotBlank() }
    // Any exception from building the request, such as an invalid draft, is turned into the error
    // message instead of propagating. The client match above may be null: a clientId of 0 or a
    // blank tax id never matches.
    runCatching {
        // The full service list is passed along with the target service, so building the request
        // can look at other services as well as this one.
        invoicePendingRequest(company.companyId, service, opsData.value.services, client, draft)
    }.onSuccess { request ->
        submitInvoice(
            billingIssuanceEnabled,
            billingIssuanceBlockedReason,
            initialSession,
            token,
            scope,
            busy,
            invoiceJournalLoading,
            invoiceJournalError,
            message,
            error,
            invoicePending,
            companyId,
            invoiceSubmissionError,
            invoiceJournal,
            api,
            currentInvoiceIdentity,
            invoiceComposerOpen,
            invoices,
            billingProfile,
            billingInvoiceSeries,
            invoiceAcknowledgedSequence,
            request
        )
    }.onFailure { throwable ->
        invoiceSubmissionError.value = throwable.message ?: "Revisa el borrador de factura."
        // When the throwable has no message, the fixed draft hint is shown instead.
        showMessage(message, error, invoiceSubmissionError.value!!, true)
    }
}

/**
 * Only records the chosen invoice; loading its payments happens through the loader built further
 * down.
 */
private fun selectPaymentInvoice(paymentInvoice: MutableState<PassengerInvoice?>, selected: PassengerInvoice) {
    paymentInvoice.value = selected
}

/**
 * Each profile update launches its own sync, and unlike the paid toggle there is no busy check.
 * Two quick updates can therefore run syncBillingProfile at the same time.
 */
private fun onBillingProfileLoaded(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<BillingInvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
): (PassengerBillingProfile) -> Unit = { updated ->
    scope.launch {
        // The sync writes back into the same profile, invoices, version, series and capability
        // holders that the issuing guards read.
        syncBillingProfile(busy, api, token, company, updated, billingProfile, invoices, billingSafeInvoiceRetry, electronicInvoiceApiVersion, billingWorkspaceApiVersion, billingInvoiceSeries, verifactuCapability, billingEdition, message, error)
    }
}

/**
 * The trailing Unit makes the lambda type (PassengerInvoice) -> Unit rather than returning the
 * launched Job. The company id is read when the action fires, not when the lambda is built.
 */
private fun onInvoiceAction1(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoice: PassengerInvoice ->
    val targetCompanyId = company.companyId
    scope.launch { sendInvoiceEmail(invoice, targetCompanyId, api, token, message, error) }
    Unit
}

/**
 * Same shape as the email action, but it launches the PDF download.
 */
private fun onInvoiceAction2(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoice: PassengerInvoice ->
    val targetCompanyId = company.companyId
    scope.launch { downloadInvoicePdf(invoice, targetCompanyId, api, token, message, error) }
    Unit
}

/**
 * Same shape again, but it launches cancellation; this builder itself adds no busy or pending
 * check.
 */
private fun onInvoiceAction3(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoice: PassengerInvoice ->
    val targetCompanyId = company.companyId
    scope.launch { cancelInvoice(invoice, targetCompanyId, api, token, message, error) }
    Unit
}

/**
 * Same shape, launching reissue with the company id taken when the action fires.
 */
private fun onInvoiceAction4(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoice: PassengerInvoice ->
    val targetCompanyId = company.companyId
    scope.launch { reissueInvoice(invoice, targetCompanyId, api, token, message, error) }
    Unit
}

/**
 * While busy is true the toggle is dropped silently, with no message. This keeps two paid updates
 * from overlapping, although busy itself is set inside markInvoicePaid.
 */
private fun onInvoicePaidChanged(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<BillingInvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoice: PassengerInvoice, paid: Boolean ->
    if (!busy.value) {
        // The busy check and the launch are not atomic: two taps before the coroutine sets busy
        // can both pass.
        scope.launch {
            markInvoicePaid(busy, api, token, company, invoice, paid, billingProfile, invoices, billingSafeInvoiceRetry, electronicInvoiceApiVersion, billingWorkspaceApiVersion, billingInvoiceSeries, verifactuCapability, billingEdition, message, error)
        }
    }
    Unit
}

/**
 * Rectifying needs electronic invoice API version 1 or higher, no pending entry at all and a
 * confirmed safe retry. Even a pending entry with the same key blocks it, unlike
 * submitPendingInvoice.
 */
private fun rectifyInvoice(
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    companyId: MutableState<Long>,
    invoiceSubmissionError: MutableState<String?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceIdentity>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<PassengerBillingProfile?>,
    billingInvoiceSeries: MutableState<List<BillingInvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    electronicInvoiceApiVersion: MutableIntState,
    billingSafeInvoiceRetry: MutableState<Boolean>,
): (InvoicePendingRequest) -> Unit = { request ->
    if (electronicInvoiceApiVersion.intValue >= 1 && invoicePending.value == null && billingSafeInvoiceRetry.value) {
        // A rectification is sent through the same submitInvoice path as a normal issue, so it is
        // journaled the same way.
        submitInvoice(billingIssuanceEnabled, billingIssuanceBlockedReason, initialSession, token, scope, busy, invoiceJournalLoading, invoiceJournalError, message, error, invoicePending, companyId, invoiceSubmissionError, invoiceJournal, api, currentInvoiceIdentity, invoiceComposerOpen, invoices, billingProfile, billingInvoiceSeries, invoiceAcknowledgedSequence, request)
    } else {
        // With version 0, a pending entry or an unsafe retry, the user gets a single combined hint
        // rather than the specific cause.
        showMessage(message, error, "Actualiza la facturación o recupera el envío pendiente antes de rectificar.", true)
    }
}

/**
 * Only stores the selection; nothing is loaded here.
 */
private fun onFiscalInvoiceSelected(
    fiscalInvoice: MutableState<PassengerInvoice?>,
) = { invoice: PassengerInvoice ->
    fiscalInvoice.value = invoice
}

/**
 * The export runs in a coroutine with the selected list as it stood when the callback fired.
 */
private fun onSelectedInvoicesChanged(
    scope: kotlinx.coroutines.CoroutineScope,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) = { invoices: List<PassengerInvoice> ->
    scope.launch { exportSelectedInvoices(company, invoices, message, error) }
    Unit
}

/**
 * Readiness is checked first, then the pending key. Pending key A with request key A submits
 * again; pending key A with request key B is refused; no pending entry submits.
 */
private fun submitPendingInvoice(
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    companyId: MutableState<Long>,
    invoiceSubmissionError: MutableState<String?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<InvoiceIdentity>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<PassengerBillingProfile?>,
    billingInvoiceSeries: MutableState<List<BillingInvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    billingWorkspaceApiVersion: MutableIntState,
    billingSafeInvoiceRetry: MutableState<Boolean>,
): (InvoicePendingRequest) -> Unit = { request ->
    if (billingWorkspaceApiVersion.intValue < 1 || !billingSafeInvoiceRetry.value || invoiceJournalLoading.value || invoiceJournalError.value != null) {
        // This check uses the workspace API version, not the electronic invoice version that
        // rectifyInvoice checks.
        showMessage(message, error, "Actualiza la facturación antes de emitir.", true)
    } else if (invoicePending.value != null && invoicePending.value!!.request.key != request.key) {
        showMessage(message, error, "Recupera primero la factura pendiente.", true)
    } else {
        submitInvoice(billingIssuanceEnabled, billingIssuanceBlockedReason, initialSession, token, scope, busy, invoiceJournalLoading, invoiceJournalError, message, error, invoicePending, companyId, invoiceSubmissionError, invoiceJournal, api, currentInvoiceIdentity, invoiceComposerOpen, invoices, billingProfile, billingInvoiceSeries, invoiceAcknowledgedSequence, request)
    }
}

/**
 * The thunk reads companyId.value each time it is invoked, so after a company switch it uses the
 * new id. The selected invoice id stays fixed when the thunk is built.
 */
private fun loadInvoicePayments(api: DecaApiClient, token: String, selected: PassengerInvoice, companyId: MutableState<Long>): () -> InvoicePaymentsData {
    return {
        api.invoicePayments(token, companyId.value, selected.id)
    }
}

/**
 * As with the loader, the company id is read at call time rather than captured when the lambda is
 * built.
 */
private fun submitInvoicePayment(api: DecaApiClient, token: String, companyId: MutableState<Long>): (InvoicePaymentRequest) -> InvoicePaymentsData {
    return { request ->
        api.submitInvoicePayment(token, companyId.value, request)
    }
}

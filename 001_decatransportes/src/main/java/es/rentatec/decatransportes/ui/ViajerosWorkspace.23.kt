/*
 * Wraps the workspace's Compose state holders in plain getter and setter functions that take the
 * holder as their first argument and keep no state of their own, so the caller decides which
 * holder instance is shared. Each read goes through value, intValue or longValue, so a read during
 * composition subscribes that caller and a later write here schedules its recomposition. The
 * holders cover quote acceptance and previews, electronic invoicing and its journal, service
 * creation with its confirmation data, and work-order delivery and recipients. Only some setters
 * and getters are internal, so other files in the module reach just those holders through this
 * file.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.BillingEdition
import es.rentatec.decatransportes.api.VerifactuCapability
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import org.json.JSONObject

// File-level accessors of the workspace. Each pair reads or writes one state holder
// that the workspace screen keeps for its quotes, invoices, services and delivery previews.

internal fun setIndependentQuoteToOpen(independentQuoteToOpenDelegate: MutableState<JSONObject?>, quote: JSONObject?) {
    // Passing null clears the queued quote. Changing the stored JSONObject in place later is not a
    // write to the holder, so observers are not told about it.
    independentQuoteToOpenDelegate.value = quote
}

private fun getQuoteAcceptanceInFlight(quoteAcceptanceInFlightDelegate: MutableState<Boolean>): Boolean {
    return quoteAcceptanceInFlightDelegate.value
}

/**
 * One Boolean with no count behind it, so two overlapping acceptances share the flag and the first
 * one to write false clears it for both.
 */
private fun setQuoteAcceptanceInFlight(quoteAcceptanceInFlightDelegate: MutableState<Boolean>, inFlight: Boolean) {
    quoteAcceptanceInFlightDelegate.value = inFlight
}

private fun getPaymentInvoice(paymentInvoiceDelegate: MutableState<PassengerInvoice?>): PassengerInvoice? {
    return paymentInvoiceDelegate.value
}

private fun setPaymentInvoice(paymentInvoiceDelegate: MutableState<PassengerInvoice?>, invoice: PassengerInvoice?) {
    paymentInvoiceDelegate.value = invoice
}

/**
 * Takes a read-only State, which has no setter, so this file can only read the identity triple.
 */
private fun getCurrentInvoiceIdentity(currentInvoiceIdentityDelegate: State<Triple<Long, Long, String>>): Triple<Long, Long, String> {
    return currentInvoiceIdentityDelegate.value
}

/**
 * Uses MutableIntState.intValue, which reads the primitive Int without boxing.
 */
private fun getElectronicInvoiceApiVersion(electronicInvoiceApiVersionDelegate: MutableIntState): Int {
    return electronicInvoiceApiVersionDelegate.intValue
}

/**
 * Internal while the matching getter is private, so other files can set the version but only this
 * file reads it through these helpers.
 */
internal fun setElectronicInvoiceApiVersion(electronicInvoiceApiVersionDelegate: MutableIntState, version: Int) {
    electronicInvoiceApiVersionDelegate.intValue = version
}

private fun getVerifactuCapability(verifactuCapabilityDelegate: MutableState<VerifactuCapability>): VerifactuCapability {
    return verifactuCapabilityDelegate.value
}

/**
 * The holder is non-nullable, so every write must supply a capability and the state can never be
 * emptied here.
 */
internal fun setVerifactuCapability(
    verifactuCapabilityDelegate: MutableState<VerifactuCapability>,
    capability: VerifactuCapability
) {
    verifactuCapabilityDelegate.value = capability
}

private fun getBillingEdition(billingEditionDelegate: MutableState<BillingEdition>): BillingEdition {
    return billingEditionDelegate.value
}

internal fun setBillingEdition(billingEditionDelegate: MutableState<BillingEdition>, edition: BillingEdition) {
    billingEditionDelegate.value = edition
}

/**
 * Internal while setInvoicePending is private, so other files can read the pending journal entry
 * but only this file writes it through these helpers.
 */
internal fun getInvoicePending(
    invoicePendingDelegate: MutableState<InvoiceJournalEntry?>
): InvoiceJournalEntry? {
    return invoicePendingDelegate.value
}

private fun setInvoicePending(
    invoicePendingDelegate: MutableState<InvoiceJournalEntry?>,
    entry: InvoiceJournalEntry?
) {
    invoicePendingDelegate.value = entry
}

private fun getInvoiceJournalLoading(invoiceJournalLoadingDelegate: MutableState<Boolean>): Boolean {
    return invoiceJournalLoadingDelegate.value
}

/**
 * Loading and error are separate holders, so setting one leaves the other as it was and each must
 * be reset on its own.
 */
private fun setInvoiceJournalLoading(invoiceJournalLoadingDelegate: MutableState<Boolean>, loading: Boolean) {
    invoiceJournalLoadingDelegate.value = loading
}

private fun getInvoiceJournalError(invoiceJournalErrorDelegate: MutableState<String?>): String? {
    return invoiceJournalErrorDelegate.value
}

private fun setInvoiceJournalError(invoiceJournalErrorDelegate: MutableState<String?>, error: String?) {
    invoiceJournalErrorDelegate.value = error
}

private fun getInvoiceSubmissionError(invoiceSubmissionErrorDelegate: MutableState<String?>): String? {
    return invoiceSubmissionErrorDelegate.value
}

/**
 * Kept apart from the journal error, so a submission failure and a journal load failure can both
 * be held at the same time.
 */
private fun setInvoiceSubmissionError(invoiceSubmissionErrorDelegate: MutableState<String?>, error: String?) {
    invoiceSubmissionErrorDelegate.value = error
}

private fun getInvoiceAcknowledgedSequence(invoiceAcknowledgedSequenceDelegate: MutableLongState): Long {
    return invoiceAcknowledgedSequenceDelegate.longValue
}

/**
 * Uses MutableLongState.longValue, which stores the primitive Long without boxing.
 */
private fun setInvoiceAcknowledgedSequence(invoiceAcknowledgedSequenceDelegate: MutableLongState, sequence: Long) {
    invoiceAcknowledgedSequenceDelegate.longValue = sequence
}

private fun getServiceSeed(serviceSeedDelegate: MutableState<PassengerService?>): PassengerService? {
    return serviceSeedDelegate.value
}

internal fun setServiceSeed(serviceSeedDelegate: MutableState<PassengerService?>, service: PassengerService?) {
    serviceSeedDelegate.value = service
}

private fun getTaxiCreateRequested(taxiCreateRequestedDelegate: MutableState<Boolean>): Boolean {
    return taxiCreateRequestedDelegate.value
}

private fun setTaxiCreateRequested(taxiCreateRequestedDelegate: MutableState<Boolean>, requested: Boolean) {
    taxiCreateRequestedDelegate.value = requested
}

private fun getPendingServiceConfirmation(pendingServiceConfirmationDelegate: MutableState<PendingServiceDecaConfirmation?>): PendingServiceDecaConfirmation? {
    return pendingServiceConfirmationDelegate.value
}

/**
 * Null means no confirmation is held and any non-null value replaces the one before it.
 */
private fun setPendingServiceConfirmation(pendingServiceConfirmationDelegate: MutableState<PendingServiceDecaConfirmation?>, confirmation: PendingServiceDecaConfirmation?) {
    pendingServiceConfirmationDelegate.value = confirmation
}

private fun getMissingServiceDecaData(missingServiceDecaDataDelegate: MutableState<MissingServiceDecaData?>): MissingServiceDecaData? {
    return missingServiceDecaDataDelegate.value
}

private fun setMissingServiceDecaData(missingServiceDecaDataDelegate: MutableState<MissingServiceDecaData?>, data: MissingServiceDecaData?) {
    missingServiceDecaDataDelegate.value = data
}

private fun getWorkOrderDelivery(workOrderDeliveryDelegate: MutableState<Pair<PassengerService, java.io.File>?>): Pair<PassengerService, java.io.File>? {
    return workOrderDeliveryDelegate.value
}

/**
 * The parameter is non-null, so this setter can replace the delivery but never clear it. The
 * service and its file travel as one Pair in a single write, so a reader never sees one delivery's
 * service matched with another's file.
 */
private fun setWorkOrderDelivery(workOrderDeliveryDelegate: MutableState<Pair<PassengerService, java.io.File>?>, pair: Pair<PassengerService, java.io.File>) {
    workOrderDeliveryDelegate.value = pair
}

private fun getCollaboratorWorkOrderServices(collaboratorWorkOrderServicesDelegate: MutableState<List<PassengerService>>): List<PassengerService> {
    return collaboratorWorkOrderServicesDelegate.value
}

/**
 * The list is stored as given. If a mutable list is passed and changed afterwards, that change is
 * not a write to the holder and raises no recomposition.
 */
private fun setCollaboratorWorkOrderServices(collaboratorWorkOrderServicesDelegate: MutableState<List<PassengerService>>, services: List<PassengerService>) {
    collaboratorWorkOrderServicesDelegate.value = services
}

private fun getCollaboratorTransferPaused(collaboratorTransferPausedDelegate: MutableState<Boolean>): Boolean {
    return collaboratorTransferPausedDelegate.value
}

private fun setCollaboratorTransferPaused(collaboratorTransferPausedDelegate: MutableState<Boolean>, paused: Boolean) {
    collaboratorTransferPausedDelegate.value = paused
}

private fun getWorkOrderCircuitServices(workOrderCircuitServicesDelegate: MutableState<List<PassengerService>?>): List<PassengerService>? {
    return workOrderCircuitServicesDelegate.value
}

/**
 * The holder is nullable, so null and an empty list are distinct states that readers can tell
 * apart.
 */
private fun setWorkOrderCircuitServices(workOrderCircuitServicesDelegate: MutableState<List<PassengerService>?>, services: List<PassengerService>?) {
    workOrderCircuitServicesDelegate.value = services
}

private fun getWorkOrderCircuitChoice(workOrderCircuitChoiceDelegate: MutableState<PassengerService?>): PassengerService? {
    return workOrderCircuitChoiceDelegate.value
}

private fun setWorkOrderCircuitChoice(workOrderCircuitChoiceDelegate: MutableState<PassengerService?>, service: PassengerService?) {
    workOrderCircuitChoiceDelegate.value = service
}

private fun getWorkOrderRecipientId(workOrderRecipientIdDelegate: MutableLongState): Long {
    return workOrderRecipientIdDelegate.longValue
}

/**
 * The recipient id and name live in separate holders, so changing the recipient takes two setter
 * calls, and nothing here keeps the pair matching.
 */
private fun setWorkOrderRecipientId(workOrderRecipientIdDelegate: MutableLongState, id: Long) {
    workOrderRecipientIdDelegate.longValue = id
}

private fun getWorkOrderRecipientName(workOrderRecipientNameDelegate: MutableState<String>): String {
    return workOrderRecipientNameDelegate.value
}

private fun setWorkOrderRecipientName(workOrderRecipientNameDelegate: MutableState<String>, name: String) {
    workOrderRecipientNameDelegate.value = name
}

private fun getQuotePreview(quotePreviewDelegate: MutableState<PassengerService?>): PassengerService? {
    return quotePreviewDelegate.value
}

internal fun setQuotePreview(quotePreviewDelegate: MutableState<PassengerService?>, service: PassengerService?) {
    quotePreviewDelegate.value = service
}

private fun getQuoteServicesPreview(quoteServicesPreviewDelegate: MutableState<List<PassengerService>?>): List<PassengerService>? {
    return quoteServicesPreviewDelegate.value
}

/**
 * Accepts null, so callers can clear the previewed services as well as set them.
 */
internal fun setQuoteServicesPreview(quoteServicesPreviewDelegate: MutableState<List<PassengerService>?>, services: List<PassengerService>?) {
    quoteServicesPreviewDelegate.value = services
}

private fun getQuoteCustomerPreview(quoteCustomerPreviewDelegate: MutableState<PassengerClient?>): PassengerClient? {
    return quoteCustomerPreviewDelegate.value
}

internal fun setQuoteCustomerPreview(quoteCustomerPreviewDelegate: MutableState<PassengerClient?>, client: PassengerClient?) {
    quoteCustomerPreviewDelegate.value = client
}

private fun getQuoteProfilePreview(quoteProfilePreviewDelegate: MutableState<PassengerBillingProfile?>): PassengerBillingProfile? {
    return quoteProfilePreviewDelegate.value
}

/**
 * Unlike setQuoteCustomerPreview, this parameter is non-null even though the holder is nullable,
 * so this setter can place a profile but never clear it.
 */
internal fun setQuoteProfilePreview(quoteProfilePreviewDelegate: MutableState<PassengerBillingProfile?>, profile: PassengerBillingProfile) {
    quoteProfilePreviewDelegate.value = profile
}

private fun getQuoteProfileReadyPreview(quoteProfileReadyPreviewDelegate: MutableState<Boolean>): Boolean {
    return quoteProfileReadyPreviewDelegate.value
}

/**
 * Held apart from the profile itself, so readiness can change without replacing the stored
 * profile.
 */
internal fun setQuoteProfileReadyPreview(quoteProfileReadyPreviewDelegate: MutableState<Boolean>, ready: Boolean) {
    quoteProfileReadyPreviewDelegate.value = ready
}

private fun getQuoteDelivery(quoteDeliveryDelegate: MutableState<QuoteDeliveryPreview?>): QuoteDeliveryPreview? {
    return quoteDeliveryDelegate.value
}

/**
 * Passing null clears the delivery preview, and any non-null value replaces the one before it.
 */
private fun setQuoteDelivery(quoteDeliveryDelegate: MutableState<QuoteDeliveryPreview?>, preview: QuoteDeliveryPreview?) {
    quoteDeliveryDelegate.value = preview
}

/**
 * Reads the export-busy flag straight from its holder, so a read during composition tracks later
 * writes to it.
 */
private fun getQuoteExportBusy(quoteExportBusyDelegate: MutableState<Boolean>): Boolean {
    return quoteExportBusyDelegate.value
}

/*
 * Event handlers and state accessors for a Compose workspace screen, where every piece of UI state
 * lives in a MutableState, MutableIntState or MutableLongState holder that the caller passes in.
 * Most accessors read or write one holder's value, so the handlers and the rest of the workspace
 * change state only through them. The handlers react to user or flow events: switching workspace,
 * confirming a DeCa document, answering the quote-exit dialog and closing the secure flow. Closing
 * the secure flow clears its URL at once and then hands the follow-up work to a coroutine in the
 * supplied scope.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Reads the stored fiscal invoice; a null result means no invoice is held.
 */
private fun getFiscalInvoice(fiscalInvoice: MutableState<PassengerInvoice?>): PassengerInvoice? =
    fiscalInvoice.value

private fun setFiscalInvoice(fiscalInvoice: MutableState<PassengerInvoice?>, invoice: PassengerInvoice?) {
    fiscalInvoice.value = invoice
}

// Workspace switch requested from the navigation; ignored while an operation is running.
private fun onWorkspaceSelected(
    busy: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    fiscalTest: Boolean,
    marketplace: VehicleMarketplaceState,
    company: CompanyAccess,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    screen: MutableState<String>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    quoteExitAction: MutableState<(() -> Unit)?>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<String?>,
    serviceSeed: MutableState<VehicleServiceItem?>,
    draft: MutableState<VehicleServiceItem?>,
    revision: MutableState<Int>,
    focusedInvoiceId: MutableLongState,
    focusedDocumentId: MutableLongState,
    dispatchSeedDay: MutableState<String>,
    target: String,
) {
    // The busy check comes first, so while an operation runs the help panel stays as it is and no
    // workspace is selected.
    if (!isBusy(busy)) {
        // The help panel is closed before selectWorkspace runs, and only when the switch goes
        // ahead.
        setHelpOpen(helpOpen, false)
        selectWorkspace(
            fiscalTest, marketplace, company, message, error,
            screen, quoteBusy, quoteHasUnsaved, quoteExitAction,
            busy, helpOpen, pendingDecaServiceId,
            pendingCanariasService, serviceSeed, draft, revision,
            focusedInvoiceId, focusedDocumentId, dispatchSeedDay, target,
        )
    }
}

/**
 * Trace: the list holds [B(id 2), A(id 1)] and A'(id 1) is confirmed; prepending gives [A', B, A],
 * and distinctBy keeps the first match per id, leaving [A', B]. The list is updated before the
 * screen is switched to "documents".
 */
private fun onDocumentConfirmed(
    documents: MutableState<List<DecaDocument>>,
    screen: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    document: DecaDocument,
) {
    // The confirmed document goes first; one entry is kept per document id.
    setDocuments(documents, (listOf(document) + getDocuments(documents)).distinctBy { it.id })
    setScreen(screen, "documents")
    setMessage(message, "Hoja DeCa confirmada. Ya puedes consultar su PDF y QR.")
    // Sets the error flag to false alongside the success message, so a flag left by an earlier
    // failure does not remain set.
    setError(error, false)
}

private fun onCreditRecoveryStatus(
    creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
    status: CreditRecoveryStatus,
) {
    // Wrapper that passes the reported status straight to setCreditRecoveryStatus.
    setCreditRecoveryStatus(creditRecoveryStatus, status)
}

// Confirms leaving the quote: clears the pending exit and runs the stored action.
@Composable
private fun QuoteExitConfirmButton(quoteExitAction: MutableState<(() -> Unit)?>, action: () -> Unit) {
    // The pending action is set to null before action() runs, so if the action stores a new exit
    // action, that new one is not overwritten afterwards.
    TextButton(onClick = {
        setQuoteExitAction(quoteExitAction, null)
        action()
    }) { Text("Salir") }
}

@Composable
private fun QuoteExitDismissButton(quoteExitAction: MutableState<(() -> Unit)?>) {
    // Dismissing only sets the pending action to null; the stored exit action is never invoked.
    TextButton(onClick = { setQuoteExitAction(quoteExitAction, null) }) { Text("Cancelar") }
}

/**
 * The success flag from the closed flow is forwarded unchanged to finishSecureFlow, along with the
 * save, snapshot and reload state it needs.
 */
private fun onSecureFlowClosed(
    scope: CoroutineScope,
    secureUrl: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<String?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    lastSavedData: MutableState<String>,
    opsData: MutableState<String>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    success: Boolean,
) {
    // The URL is cleared synchronously, before the coroutine starts, so it is already null when
    // this handler returns.
    setSecureUrl(secureUrl, null)
    // launch returns immediately; finishSecureFlow runs later in the given scope, and the same
    // scope is also passed into it.
    scope.launch {
        finishSecureFlow(
            busy, success, api,
            token, company, companies, companyId, message, error, scope,
            snapshotConflict, showSnapshotConflictDialog, databaseReadyCompanyId,
            lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight,
            collaboratorTransferPaused, saveState, lastSavedTime,
            databaseSaveWarningShown, reservationView, reservationRetryKey,
            reloadKey,
        )
    }
}

/**
 * Reading .value inside a composition subscribes that composition to the holder, and assigning
 * through a setter notifies its readers.
 */
internal fun getCompanies(companies: MutableState<List<CompanyAccess>>): List<CompanyAccess> = companies.value

internal fun setCompanies(companies: MutableState<List<CompanyAccess>>, list: List<CompanyAccess>) {
    companies.value = list
}

internal fun getCompanyId(companyId: MutableState<Long>): Long = companyId.value

internal fun setCompanyId(companyId: MutableState<Long>, id: Long) {
    companyId.value = id
}

/**
 * The revision is kept in a MutableIntState and read through intValue, so the Int is not boxed.
 */
private fun getCatalogRevision(catalogRevision: MutableIntState): Int = catalogRevision.intValue

private fun setCatalogRevision(catalogRevision: MutableIntState, value: Int) {
    catalogRevision.intValue = value
}

private fun getScreen(screen: MutableState<String>): String = screen.value

internal fun setScreen(screen: MutableState<String>, s: String) {
    screen.value = s
}

/**
 * Nullable like the quote exit action; null means no marketplace exit is pending.
 */
private fun getMarketplaceExitAction(marketplaceExitAction: MutableState<(() -> Unit)?>): (() -> Unit)? =
    marketplaceExitAction.value

private fun setMarketplaceExitAction(marketplaceExitAction: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    marketplaceExitAction.value = function
}

internal fun getDrivers(drivers: MutableState<List<DriverAccess>>): List<DriverAccess> = drivers.value

private fun setDrivers(drivers: MutableState<List<DriverAccess>>, list: List<DriverAccess>) {
    drivers.value = list
}

/**
 * The roster's loading flag, ready flag and error text are three separate holders, and each setter
 * changes only its own.
 */
private fun isDriverRosterLoading(driverRosterLoading: MutableState<Boolean>): Boolean = driverRosterLoading.value

private fun setDriverRosterLoading(driverRosterLoading: MutableState<Boolean>, z: Boolean) {
    driverRosterLoading.value = z
}

private fun isDriverRosterReady(driverRosterReady: MutableState<Boolean>): Boolean = driverRosterReady.value

private fun setDriverRosterReady(driverRosterReady: MutableState<Boolean>, z: Boolean) {
    driverRosterReady.value = z
}

private fun getDriverRosterError(driverRosterError: MutableState<String>): String = driverRosterError.value

private fun setDriverRosterError(driverRosterError: MutableState<String>, s: String) {
    driverRosterError.value = s
}

/**
 * This retry key is a plain MutableState<Int>, unlike the MutableIntState holders used for the
 * catalog revision and the credit retry.
 */
private fun getDriverRosterRetryKey(driverRosterRetryKey: MutableState<Int>): Int = driverRosterRetryKey.value

private fun setDriverRosterRetryKey(driverRosterRetryKey: MutableState<Int>, i: Int) {
    driverRosterRetryKey.value = i
}

internal fun getDocuments(documents: MutableState<List<DecaDocument>>): List<DecaDocument> = documents.value

/**
 * The whole list is replaced with a new reference; the list passed in is stored as given.
 */
internal fun setDocuments(documents: MutableState<List<DecaDocument>>, list: List<DecaDocument>) {
    documents.value = list
}

private fun getCreditRecoveryStatus(creditRecoveryStatus: MutableState<CreditRecoveryStatus>): CreditRecoveryStatus =
    creditRecoveryStatus.value

private fun setCreditRecoveryStatus(
    creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
    status: CreditRecoveryStatus,
) {
    creditRecoveryStatus.value = status
}

/**
 * The credit retry counter is read and written through intValue; nothing here changes it except
 * the setter.
 */
private fun getCreditRecoveryRetry(creditRecoveryRetry: MutableIntState): Int = creditRecoveryRetry.intValue

private fun setCreditRecoveryRetry(creditRecoveryRetry: MutableIntState, i: Int) {
    creditRecoveryRetry.intValue = i
}

private fun getDocumentsSyncTime(documentsSyncTime: MutableState<String>): String = documentsSyncTime.value

private fun setDocumentsSyncTime(documentsSyncTime: MutableState<String>, s: String) {
    documentsSyncTime.value = s
}

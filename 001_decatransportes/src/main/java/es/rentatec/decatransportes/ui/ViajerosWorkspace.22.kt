/*
 * Wraps individual Compose state holders in plain top-level getter and setter functions, so code
 * elsewhere can read or replace one value by passing in the holder it belongs to. Each function
 * touches only the holder it receives; the functions share no state and can be called in any
 * order. A setter writes the holder's value, and Compose recomposes anything that read that holder
 * during composition. Public setters let other files in the package change state. Private
 * accessors are reachable only from within this file. The three current-fleet values arrive as
 * read-only State, so they have getters only.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import org.json.JSONObject

/**
 * Stores a plain Boolean flag. The setter overwrites the flag, so setting the same value twice
 * leaves it unchanged.
 */
private fun getDocumentsSyncError(documentsSyncError: MutableState<Boolean>): Boolean = documentsSyncError.value

private fun setDocumentsSyncError(documentsSyncError: MutableState<Boolean>, z: Boolean) { documentsSyncError.value = z }

private fun getLoadingMoreDocuments(loadingMoreDocuments: MutableState<Boolean>): Boolean = loadingMoreDocuments.value

/**
 * Public, unlike its getter, so callers elsewhere can turn the loading indicator on or off but
 * read it only through the holder itself.
 */
fun setLoadingMoreDocuments(loadingMoreDocuments: MutableState<Boolean>, z: Boolean) { loadingMoreDocuments.value = z }

fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value

fun setBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }

/**
 * The message is a non-null String, so clearing it means storing some replacement string, not
 * null.
 */
private fun getMessage(message: MutableState<String>): String = message.value

private fun setMessage(message: MutableState<String>, s: String) { message.value = s }

private fun getError(error: MutableState<Boolean>): Boolean = error.value

private fun setError(error: MutableState<Boolean>, z: Boolean) { error.value = z }

/**
 * Null is a legal stored value here. The getter returns it as is and does not substitute a
 * default.
 */
private fun getSecureUrl(secureUrl: MutableState<String?>): String? = secureUrl.value

fun setSecureUrl(secureUrl: MutableState<String?>, s: String?) { secureUrl.value = s }

private fun getSecureTitle(secureTitle: MutableState<String>): String = secureTitle.value

fun setSecureTitle(secureTitle: MutableState<String>, s: String) { secureTitle.value = s }

/**
 * Uses MutableIntState so the Int is read and written through intValue without boxing. The setter
 * stores exactly the given number and does no incrementing. For example, to move from 3 to 4 a
 * caller passes getReloadKey(reloadKey) + 1, and readers then see 4.
 */
fun getReloadKey(reloadKey: MutableIntState): Int = reloadKey.intValue

fun setReloadKey(reloadKey: MutableIntState, i: Int) { reloadKey.intValue = i }

/**
 * A nullable Int, so an absent balance (null) stays distinct from a zero balance.
 */
private fun getSavedCreditBalance(savedCreditBalance: MutableState<Int?>): Int? = savedCreditBalance.value

private fun setSavedCreditBalance(savedCreditBalance: MutableState<Int?>, integer: Int?) { savedCreditBalance.value = integer }

/**
 * Draft and revision have the same type but are held separately. Writing one never changes the
 * other.
 */
private fun getDraft(draft: MutableState<DecaDocument?>): DecaDocument? = draft.value

fun setDraft(draft: MutableState<DecaDocument?>, document: DecaDocument?) { draft.value = document }

private fun getRevision(revision: MutableState<DecaDocument?>): DecaDocument? = revision.value

fun setRevision(revision: MutableState<DecaDocument?>, document: DecaDocument?) { revision.value = document }

/**
 * Held as a primitive Long through longValue. Any sentinel meaning, such as zero, is left to the
 * callers.
 */
private fun getStandaloneRevisionId(standaloneRevisionId: MutableLongState): Long = standaloneRevisionId.longValue

private fun setStandaloneRevisionId(standaloneRevisionId: MutableLongState, l: Long) { standaloneRevisionId.longValue = l }

/**
 * The list type is read-only, so an update means building a new list and passing it to the setter.
 * The whole reference is replaced, not merged.
 */
private fun getSavedVehicles(savedVehicles: MutableState<List<SavedVehicle>>): List<SavedVehicle> = savedVehicles.value

private fun setSavedVehicles(savedVehicles: MutableState<List<SavedVehicle>>, list: List<SavedVehicle>) { savedVehicles.value = list }

private fun getSavedContractors(savedContractors: MutableState<List<SavedContractor>>): List<SavedContractor> = savedContractors.value

private fun setSavedContractors(savedContractors: MutableState<List<SavedContractor>>, list: List<SavedContractor>) { savedContractors.value = list }

fun getOpsData(opsData: MutableState<PassengerOpsData?>): PassengerOpsData? = opsData.value

fun setOpsData(opsData: MutableState<PassengerOpsData?>, data: PassengerOpsData?) { opsData.value = data }

private fun getReservationView(reservationView: MutableState<CircuitReservationView?>): CircuitReservationView? = reservationView.value

private fun setReservationView(reservationView: MutableState<CircuitReservationView?>, view: CircuitReservationView?) { reservationView.value = view }

private fun getReservationRetryKey(reservationRetryKey: MutableIntState): Int = reservationRetryKey.intValue

private fun setReservationRetryKey(reservationRetryKey: MutableIntState, i: Int) { reservationRetryKey.intValue = i }

/**
 * Replacing this list swaps every position at once. No per-item update path exists here.
 */
private fun getFleetPositions(fleetPositions: MutableState<List<FleetMapPosition>>): List<FleetMapPosition> = fleetPositions.value

private fun setFleetPositions(fleetPositions: MutableState<List<FleetMapPosition>>, list: List<FleetMapPosition>) { fleetPositions.value = list }

/**
 * Null means no connection object is currently held. The setter stores whatever it is given,
 * including null, and does nothing with any previous connection.
 */
private fun getFleetConnection(fleetConnection: MutableState<FleetLiveConnection?>): FleetLiveConnection? = fleetConnection.value

private fun setFleetConnection(fleetConnection: MutableState<FleetLiveConnection?>, connection: FleetLiveConnection?) { fleetConnection.value = connection }

private fun getFleetRetryKey(fleetRetryKey: MutableIntState): Int = fleetRetryKey.intValue

private fun setFleetRetryKey(fleetRetryKey: MutableIntState, i: Int) { fleetRetryKey.intValue = i }

/**
 * These take State, not MutableState, so this file can only read the value. Changes come from
 * whoever owns the underlying state.
 */
private fun getCurrentFleetCompanyId(currentFleetCompanyId: State<Long>): Long = currentFleetCompanyId.value

private fun getCurrentFleetScreen(currentFleetScreen: State<String>): String = currentFleetScreen.value

private fun getCurrentFleetToken(currentFleetToken: State<String>): String = currentFleetToken.value

/**
 * Public in both directions, so billing profile state can be read and written outside this file.
 */
fun getBillingProfile(billingProfile: MutableState<PassengerBillingProfile?>): PassengerBillingProfile? = billingProfile.value

fun setBillingProfile(billingProfile: MutableState<PassengerBillingProfile?>, profile: PassengerBillingProfile?) { billingProfile.value = profile }

private fun getInvoices(invoices: MutableState<List<PassengerInvoice>>): List<PassengerInvoice> = invoices.value

fun setInvoices(invoices: MutableState<List<PassengerInvoice>>, list: List<PassengerInvoice>) { invoices.value = list }

/**
 * Stores a company id as a Long. Comparing it with other ids is left to the callers.
 */
fun getBillingReadyCompanyId(billingReadyCompanyId: MutableLongState): Long = billingReadyCompanyId.longValue

fun setBillingReadyCompanyId(billingReadyCompanyId: MutableLongState, l: Long) { billingReadyCompanyId.longValue = l }

private fun getBillingSafeInvoiceRetry(billingSafeInvoiceRetry: MutableState<Boolean>): Boolean = billingSafeInvoiceRetry.value

fun setBillingSafeInvoiceRetry(billingSafeInvoiceRetry: MutableState<Boolean>, z: Boolean) { billingSafeInvoiceRetry.value = z }

/**
 * An Int version number stored through intValue. No range is enforced here.
 */
fun getBillingWorkspaceApiVersion(billingWorkspaceApiVersion: MutableIntState): Int = billingWorkspaceApiVersion.intValue

fun setBillingWorkspaceApiVersion(billingWorkspaceApiVersion: MutableIntState, i: Int) { billingWorkspaceApiVersion.intValue = i }

private fun getBillingInvoiceSeries(billingInvoiceSeries: MutableState<List<InvoiceSeries>>): List<InvoiceSeries> = billingInvoiceSeries.value

fun setBillingInvoiceSeries(billingInvoiceSeries: MutableState<List<InvoiceSeries>>, list: List<InvoiceSeries>) { billingInvoiceSeries.value = list }

private fun getInvoiceComposerOpen(invoiceComposerOpen: MutableState<Boolean>): Boolean = invoiceComposerOpen.value

fun setInvoiceComposerOpen(invoiceComposerOpen: MutableState<Boolean>, z: Boolean) { invoiceComposerOpen.value = z }

/**
 * Null means no accepted-quote draft is pending. Passing null to the setter clears it.
 */
private fun getAcceptedQuoteInvoice(acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>): AcceptedQuoteInvoiceDraft? = acceptedQuoteInvoice.value

fun setAcceptedQuoteInvoice(acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>, draft: AcceptedQuoteInvoiceDraft?) { acceptedQuoteInvoice.value = draft }

/**
 * Returns the stored JSONObject reference itself. Changing its fields in place alters the held
 * object without writing the state, so Compose is not notified of that change.
 */
private fun getIndependentQuoteToOpen(independentQuoteToOpen: MutableState<JSONObject?>): JSONObject? = independentQuoteToOpen.value

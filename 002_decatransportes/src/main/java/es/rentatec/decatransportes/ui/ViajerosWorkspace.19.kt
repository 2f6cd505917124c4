/*
 * Gives each Compose state holder of the workspace a named property that reads and writes its
 * underlying value, so call sites can write state.opsData = x instead of state.value = x. Every
 * property only passes the value through, with no checks or conversion of its own. Reading one
 * inside a composable reads the state, and assigning it writes the state, just as using value
 * directly would. Properties on read-only State types have no setter. Internal properties are
 * usable anywhere in the module; private ones only within this file.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.BillingEdition
import es.rentatec.decatransportes.api.VerifactuCapability
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.SavedContractor

// Read and write accessors for the Compose state cells used by the workspace screen.
private var MutableState<List<SavedContractor>>.savedContractors: List<SavedContractor>
    get() = value
    set(value) { this.value = value }

/**
 * Extension properties attach to the receiver type, not to one particular cell, so opsData is
 * available on any MutableState<PassengerOpsData> in the module.
 */
internal var MutableState<PassengerOpsData>.opsData: PassengerOpsData
    get() = value
    set(value) { this.value = value }

private var MutableState<CircuitReservationView>.reservationView: CircuitReservationView
    get() = value
    set(value) { this.value = value }

/**
 * Uses intValue rather than value, so the Int is read and written without boxing; the other
 * MutableIntState and MutableLongState properties below do the same.
 */
private var MutableIntState.reservationRetryKey: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<List<FleetMapPosition>>.fleetPositions: List<FleetMapPosition>
    get() = value
    set(value) { this.value = value }

private var MutableState<FleetLiveConnection>.fleetConnection: FleetLiveConnection
    get() = value
    set(value) { this.value = value }

private var MutableIntState.fleetRetryKey: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Read-only views: the receiver is a State, so there is no setter, and the value changes only
 * through whatever mutable holder backs it.
 */
private val State<Long>.currentFleetCompanyId: Long
    get() = value

private val State<String>.currentFleetScreen: String
    get() = value

private val State<String>.currentFleetToken: String
    get() = value

internal var MutableState<PassengerBillingProfile>.billingProfile: PassengerBillingProfile
    get() = value
    set(value) { this.value = value }

internal var MutableState<List<PassengerInvoice>>.invoices: List<PassengerInvoice>
    get() = value
    set(value) { this.value = value }

internal var MutableLongState.billingReadyCompanyId: Long
    get() = longValue
    set(value) { longValue = value }

/**
 * Several Boolean properties share the receiver type MutableState<Boolean>, so the compiler
 * accepts any of these names on any Boolean cell; the name used at a call site does not bind it to
 * a specific flag.
 */
internal var MutableState<Boolean>.billingSafeInvoiceRetry: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableIntState.billingWorkspaceApiVersion: Int
    get() = intValue
    set(value) { intValue = value }

internal var MutableState<List<InvoiceSeries>>.billingInvoiceSeries: List<InvoiceSeries>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.invoiceComposerOpen: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Nullable: the getter may return null and null may be assigned, so readers must handle the empty
 * case.
 */
private var MutableState<PassengerInvoice?>.paymentInvoice: PassengerInvoice?
    get() = value
    set(value) { this.value = value }

/**
 * Triple equality compares all three components, so two identities with equal Long, Long and
 * String values are equal.
 */
private val State<Triple<Long, Long, String>>.currentInvoiceIdentity: Triple<Long, Long, String>
    get() = value

internal var MutableIntState.electronicInvoiceApiVersion: Int
    get() = intValue
    set(value) { intValue = value }

internal var MutableState<VerifactuCapability>.verifactuCapability: VerifactuCapability
    get() = value
    set(value) { this.value = value }

internal var MutableState<BillingEdition>.billingEdition: BillingEdition
    get() = value
    set(value) { this.value = value }

private var MutableState<InvoiceJournalEntry?>.invoicePending: InvoiceJournalEntry?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.invoiceJournalLoading: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.invoiceJournalError: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.invoiceSubmissionError: String?
    get() = value
    set(value) { this.value = value }

private var MutableLongState.invoiceAcknowledgedSequence: Long
    get() = longValue
    set(value) { longValue = value }

internal var MutableState<PassengerService>.serviceSeed: PassengerService
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.taxiCreateRequested: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<PendingServiceDecaConfirmation>.pendingServiceConfirmation: PendingServiceDecaConfirmation
    get() = value
    set(value) { this.value = value }

private var MutableState<MissingServiceDecaData?>.missingServiceDecaData: MissingServiceDecaData?
    get() = value
    set(value) { this.value = value }

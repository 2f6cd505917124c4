/*
 * Builds part of the passenger-service workspace: a scrollable picker that lets the user quote
 * either one driver's legs or the whole service, plus small helpers that close pending Canarias
 * and service-identity prompts and forward a quote export. The picker keeps no state of its own.
 * It receives the screen's shared state holders, the API client, the token, the save mutex and the
 * coroutine scope, and passes them unchanged to onDriverQuoteClick or onServiceClick, which do the
 * work. Each Canarias helper clears the pending prompt before it runs its callback. The identity
 * helper answers the pending confirmation as accepted, with the given Canarias details.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Shows one full-width button for each membership id in members, then a final button for the whole
 * service; rows holds the service's legs and service is the one being quoted. Both kinds of button
 * pass the same shared holders, so any save, reservation or snapshot-conflict handling they start
 * writes into the screen's state and not into local state.
 */
@Composable
private fun DriverSelectionSection(
    members: List<Long>, workOrderCircuitChoice: MutableState<DriverQuoteChoice?>,
    databaseReadyCompanyId: MutableLongState, currentQuoteIdentity: State<OperationalSnapshotKey?>,
    scope: CoroutineScope, snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<Any?>, opsData: MutableState<Any?>,
    saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String,
    saveState: MutableState<WorkOrderSaveState>, lastSavedTime: MutableState<String?>,
    reservationView: MutableState<RouteBlockReservationView?>, reservationRetryKey: MutableIntState,
    drivers: MutableState<List<DriverAccess>>, company: CompanyAccess,
    workOrderCircuitServices: MutableState<List<PassengerService>?>,
    workOrderRecipientId: MutableLongState, workOrderRecipientName: MutableState<String?>,
    workOrderDelivery: MutableState<WorkOrderDelivery?>, service: PassengerService,
    rows: List<PassengerService>, busy: MutableState<Boolean>, companyId: MutableState<Long?>,
    message: MutableState<String?>, error: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>
) {
    // Height is capped at 480 dp and the content scrolls, so a long driver list scrolls inside
    // that space instead of growing the column without limit.
    Column(
        modifier = Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Elige el conductor para incluir solo sus tramos, con sus horarios y documentos.")
        // For each member, own keeps the legs whose ids from CircuitRelayPlanning.driverIds
        // include that member. A leg that lists two driver ids therefore appears under both
        // drivers' buttons.
        members.forEach { member ->
            val own = rows.filter {
                CircuitRelayPlanning.driverIds(it).contains(member)
            }
            // drivers.value is read during composition, so the labels recompose when the driver
            // list changes. Example: member 7 has no entry in drivers, and its first leg has
            // driverMembershipId 9, so the label falls to that leg's secondaryDriverName; if that
            // name is blank, the label becomes Conductor #7.
            val driver = drivers.value
                .firstOrNull { it.membershipId == member }
            // Without a known driver name, use the name on the driver's first leg, then a generic label.
            val name = driver?.driverName?.takeIf { it.isNotBlank() } ?: own.first().let { row ->
                if (row.driverMembershipId == member) row.driverName
                else row.secondaryDriverName
            }.ifBlank { "Conductor #$member" }
            // member is the only argument this call adds over the whole-service button below; all
            // other holders are passed through unchanged.
            OutlinedButton(
                onClick = {
                    onDriverQuoteClick(
                        service = service,
                        member = member,
                        workOrderCircuitChoice = workOrderCircuitChoice,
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
                        workOrderDelivery = workOrderDelivery
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The button body gets the resolved label and this member's legs; this is the
                // RowScope that OutlinedButton gives its content.
                driverOutlinedButtonContent(name, own, this)
            }
        }
        // Quotes the service without picking a driver, using the same shared holders as the driver
        // buttons; its label comes from rentaTecLabel().
        TextButton(
            onClick = {
                onServiceClick(
                    service = service,
                    workOrderCircuitChoice = workOrderCircuitChoice,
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
                    workOrderDelivery = workOrderDelivery
                )
            },
            content = rentaTecLabel()
        )
    }
}

/**
 * Forwards every argument to exportQuote by position, so this order must match exportQuote's
 * parameter order. Swapping two parameters of the same type, such as message and error or
 * quoteExportError and message, would still compile but would send text into the wrong holder.
 */
private fun exportQuoteWithOptions(
    company: CompanyAccess, token: String, initialSession: SessionPayload,
    scope: CoroutineScope,
    quoteExportBusy: MutableState<Boolean>,
    quoteExportJob: MutableState<Job?>,
    currentQuoteIdentity: State<OperationalSnapshotKey?>,
    quoteServicesPreview: MutableState<List<PassengerService>?>,
    quoteProfilePreview: MutableState<CompanyProfile?>,
    quoteCustomerPreview: MutableState<QuoteCustomer?>,
    quoteExportError: MutableState<String?>,
    client: DecaApiClient, quotePreview: MutableState<QuotePreviewRevision?>,
    quoteDelivery: MutableState<QuoteDelivery?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    service: PassengerService,
    options: PassengerQuoteOptions
) {
    exportQuote(
        company, token, initialSession, scope, quoteExportBusy,
        quoteExportJob, currentQuoteIdentity, quoteServicesPreview,
        quoteProfilePreview,
        quoteCustomerPreview, quoteExportError, client, quotePreview,
        quoteDelivery, message, error, service, options
    )
}

/**
 * Used when the user keeps the standard option. The receiver is a separate reference to the
 * choice, so its callbacks stay reachable after the state holder is cleared.
 */
private fun PendingCanariasChoice.confirmStandard(
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>
) {
    // The prompt is cleared before the callback runs. If onStandard stores a new pending choice,
    // that choice is not wiped out afterwards.
    pendingCanariasChoice.value = null
    onStandard()
}

/**
 * Used when the user picks the Canarias option. It follows the same order as confirmStandard:
 * clear the pending state first, then run onCanarias.
 */
private fun PendingCanariasChoice.confirmCanarias(
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>
) {
    pendingCanariasChoice.value = null
    onCanarias()
}

/**
 * Dismisses the prompt without a choice. The state is still cleared before onCancel, so a
 * cancelled prompt cannot stay on screen even if the callback throws.
 */
private fun PendingCanariasChoice.cancelSelection(
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>
) {
    pendingCanariasChoice.value = null
    onCancel()
}

/**
 * Accepts the pending service identity. The receiver is passed as the decision, with confirmed set
 * to true and the given Canarias details. Every other holder is passed through so that
 * answerServiceConfirmation can update the seed, the busy flag, the company ids, the conflict
 * state and the messages itself.
 */
private fun PendingServiceDecaConfirmation.confirmServiceDecaIdentity(
    pendingServiceConfirmation: MutableState<PendingServiceDecaConfirmation?>,
    currentQuoteIdentity: State<OperationalSnapshotKey?>,
    serviceSeed: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<OpsData?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    details: CanariasDetails
) {
    answerServiceConfirmation(
        decision = this,
        pendingServiceConfirmation = pendingServiceConfirmation,
        currentQuoteIdentity = currentQuoteIdentity,
        serviceSeed = serviceSeed,
        busy = busy,
        databaseReadyCompanyId = databaseReadyCompanyId,
        companyId = companyId,
        snapshotConflict = snapshotConflict,
        opsData = opsData,
        message = message,
        error = error,
        confirmed = true,
        details = details
    )
}

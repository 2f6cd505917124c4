/*
 * Each piece of workspace screen state gets a pair of private top-level functions: one returns the
 * holder's current value and the other replaces it. Readers return state.value, or longValue for
 * MutableLongState holders. Writers assign the new value wholesale, so callers swap whole objects,
 * pairs or lists instead of changing them in place. Because the holders are Compose snapshot
 * state, a write through any writer is seen by composables that read the same holder through the
 * matching reader. The functions keep nothing of their own: the holder passed in is the only
 * shared state, and reads and writes may come in any order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job

/**
 * The service and its file share one nullable Pair, so they are always set or cleared together;
 * after a null write neither remains in the holder.
 */
private fun readWorkOrderDelivery(state: MutableState<Pair<PassengerService, File>?>): Pair<PassengerService, File>? = state.value

private fun writeWorkOrderDelivery(state: MutableState<Pair<PassengerService, File>?>, value: Pair<PassengerService, File>?) {
    state.value = value
}

/**
 * Null and an empty list differ here: null means no list is held at all, while an empty list is a
 * list with no services.
 */
private fun readWorkOrderCircuitServices(state: MutableState<List<PassengerService>?>): List<PassengerService>? = state.value

private fun writeWorkOrderCircuitServices(state: MutableState<List<PassengerService>?>, value: List<PassengerService>?) {
    state.value = value
}

private fun readQuotePreview(state: MutableState<PassengerService?>): PassengerService? = state.value

private fun writeQuotePreview(state: MutableState<PassengerService?>, value: PassengerService?) {
    state.value = value
}

/**
 * Unlike the neighbouring quote holders, this one is not nullable, so the reader never returns
 * null and an empty list is the smallest value the writer can store.
 */
private fun readQuoteServicesPreview(state: MutableState<List<PassengerService>>): List<PassengerService> = state.value

private fun writeQuoteServicesPreview(state: MutableState<List<PassengerService>>, value: List<PassengerService>) {
    state.value = value
}

private fun readQuoteCustomerPreview(state: MutableState<PassengerClient?>): PassengerClient? = state.value

private fun writeQuoteCustomerPreview(state: MutableState<PassengerClient?>, value: PassengerClient?) {
    state.value = value
}

private fun readQuoteProfilePreview(state: MutableState<PassengerBillingProfile?>): PassengerBillingProfile? = state.value

private fun writeQuoteProfilePreview(state: MutableState<PassengerBillingProfile?>, value: PassengerBillingProfile?) {
    state.value = value
}

private fun readQuoteProfileReadyPreview(state: MutableState<Boolean>): Boolean = state.value

private fun writeQuoteProfileReadyPreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The whole QuoteDeliveryPreview is stored as one reference, so replacing it is the only way these
 * accessors change any part of it.
 */
private fun readQuoteDelivery(state: MutableState<QuoteDeliveryPreview?>): QuoteDeliveryPreview? = state.value

private fun writeQuoteDelivery(state: MutableState<QuoteDeliveryPreview?>, value: QuoteDeliveryPreview?) {
    state.value = value
}

private fun readQuoteExportBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeQuoteExportBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuoteExportError(state: MutableState<String?>): String? = state.value

private fun writeQuoteExportError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Only the Job reference is stored; writing a new Job or null does not cancel the previous one, so
 * any cancellation has to go through the reader before the write.
 */
private fun readQuoteExportJob(state: MutableState<Job?>): Job? = state.value

private fun writeQuoteExportJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

/**
 * The parameter is a read-only State, so this triple of two Longs and a String can be read here
 * but never assigned.
 */
private fun readCurrentQuoteIdentity(state: State<Triple<Long, Long, String>?>): Triple<Long, Long, String>? = state.value

private fun readBrandingOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeBrandingOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readClientBillingTarget(state: MutableState<PassengerClient?>): PassengerClient? = state.value

private fun writeClientBillingTarget(state: MutableState<PassengerClient?>, value: PassengerClient?) {
    state.value = value
}

private fun readClientSeed(state: MutableState<PassengerClient?>): PassengerClient? = state.value

private fun writeClientSeed(state: MutableState<PassengerClient?>, value: PassengerClient?) {
    state.value = value
}

private fun readClientSaveBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeClientSaveBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVehicleSeed(state: MutableState<PassengerVehicle?>): PassengerVehicle? = state.value

private fun writeVehicleSeed(state: MutableState<PassengerVehicle?>, value: PassengerVehicle?) {
    state.value = value
}

/**
 * MutableLongState holders are read and written through longValue, a primitive Long with no
 * boxing; the other id holders below work the same way.
 */
private fun readFocusedInvoiceId(state: MutableLongState): Long = state.longValue

private fun writeFocusedInvoiceId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readFocusedDocumentId(state: MutableLongState): Long = state.longValue

private fun writeFocusedDocumentId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * LocalDate is immutable, so assigning a new date is the only way to move the operations day; this
 * holder is non-null, while the dispatch seed day below may be null.
 */
private fun readOperationsDay(state: MutableState<LocalDate>): LocalDate = state.value

private fun writeOperationsDay(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

private fun readDispatchSeedDay(state: MutableState<LocalDate?>): LocalDate? = state.value

private fun writeDispatchSeedDay(state: MutableState<LocalDate?>, value: LocalDate?) {
    state.value = value
}

private fun readIncidentRetrySeed(state: MutableState<PassengerIncident?>): PassengerIncident? = state.value

private fun writeIncidentRetrySeed(state: MutableState<PassengerIncident?>, value: PassengerIncident?) {
    state.value = value
}

/**
 * A MutableLongState cannot hold null, so this reader always returns a number, unlike the nullable
 * pending service holder that follows.
 */
private fun readPendingDecaServiceId(state: MutableLongState): Long = state.longValue

private fun writePendingDecaServiceId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readPendingCanariasService(state: MutableState<PassengerService?>): PassengerService? = state.value

private fun writePendingCanariasService(state: MutableState<PassengerService?>, value: PassengerService?) {
    state.value = value
}

/**
 * The pending choice and the pending service are separate holders written by separate calls, so
 * nothing here keeps them consistent with each other.
 */
private fun readPendingCanariasChoice(state: MutableState<PendingCanariasChoice?>): PendingCanariasChoice? = state.value

private fun writePendingCanariasChoice(state: MutableState<PendingCanariasChoice?>, value: PendingCanariasChoice?) {
    state.value = value
}

private fun readCircuitSeed(state: MutableState<CircuitEditSeed?>): CircuitEditSeed? = state.value

private fun writeCircuitSeed(state: MutableState<CircuitEditSeed?>, value: CircuitEditSeed?) {
    state.value = value
}

/**
 * The directory and database company ids live in independent holders, and writing one leaves the
 * other unchanged.
 */
private fun readDirectoryReadyCompanyId(state: MutableLongState): Long = state.longValue

private fun writeDirectoryReadyCompanyId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readDatabaseReadyCompanyId(state: MutableLongState): Long = state.longValue

private fun writeDatabaseReadyCompanyId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Each warning flag is a plain Boolean holder that the writer overwrites unconditionally, without
 * checking the current value.
 */
private fun readDatabaseSaveWarningShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeDatabaseSaveWarningShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDirectorySyncWarningShown(state: MutableState<Boolean>): Boolean = state.value

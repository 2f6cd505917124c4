/*
 * Wraps the Compose state holders that the ViajerosWorkspace screen keeps, giving each one a plain
 * read or write function so callers pass the holder and never touch value or longValue themselves.
 * Writes go straight into the holder, so any composable that read it earlier is recomposed with
 * the new value. Objects and flags sit in MutableState, numeric ids in MutableLongState, and the
 * quote identity in a read-only State that has a getter only. The last function turns the credit
 * recovery status into a precondition that throws before another emission can start.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import java.time.LocalDate
import kotlin.Triple
import kotlinx.coroutines.Job

// Accessors for the state holders of the ViajerosWorkspace screen.

private fun setQuoteExportBusy(quoteExportBusy: MutableState<Boolean>, value: Boolean) { quoteExportBusy.value = value }

/**
 * Returns the stored message unchanged; this accessor neither clears nor trims it.
 */
private fun getQuoteExportError(quoteExportError: MutableState<String>): String = quoteExportError.value

/**
 * Internal, unlike the busy setter above, so other files of the module can write export failures
 * into this holder.
 */
internal fun setQuoteExportError(quoteExportError: MutableState<String>, value: String) { quoteExportError.value = value }

/**
 * Returns the tracked export Job, or null when null was the last value written; reading it neither
 * cancels nor joins the coroutine.
 */
internal fun getQuoteExportJob(quoteExportJob: MutableState<Job?>): Job? = quoteExportJob.value

/**
 * Writing null only drops the reference held here; a Job that is still running is not cancelled by
 * this write.
 */
private fun setQuoteExportJob(quoteExportJob: MutableState<Job?>, value: Job?) { quoteExportJob.value = value }

/**
 * The holder is a read-only State, so this file offers no setter; each call reads the whole
 * Triple, two Long parts and one String part, at once.
 */
internal fun getCurrentQuoteIdentity(currentQuoteIdentity: State<Triple<Long, Long, String>>): Triple<Long, Long, String> = currentQuoteIdentity.value

private fun getBrandingOpen(brandingOpen: MutableState<Boolean>): Boolean = brandingOpen.value

private fun setBrandingOpen(brandingOpen: MutableState<Boolean>, value: Boolean) { brandingOpen.value = value }

private fun getClientBillingTarget(clientBillingTarget: MutableState<PassengerClient?>): PassengerClient? = clientBillingTarget.value

private fun setClientBillingTarget(clientBillingTarget: MutableState<PassengerClient?>, value: PassengerClient?) { clientBillingTarget.value = value }

private fun getClientSeed(clientSeed: MutableState<PassengerClient?>): PassengerClient? = clientSeed.value

private fun setClientSeed(clientSeed: MutableState<PassengerClient?>, value: PassengerClient?) { clientSeed.value = value }

private fun getClientSaveBusy(clientSaveBusy: MutableState<Boolean>): Boolean = clientSaveBusy.value

private fun setClientSaveBusy(clientSaveBusy: MutableState<Boolean>, value: Boolean) { clientSaveBusy.value = value }

private fun getVehicleSeed(vehicleSeed: MutableState<PassengerVehicle?>): PassengerVehicle? = vehicleSeed.value

private fun setVehicleSeed(vehicleSeed: MutableState<PassengerVehicle?>, value: PassengerVehicle?) { vehicleSeed.value = value }

/**
 * Reads longValue from a MutableLongState, which holds a primitive Long, so no boxing happens on
 * read or write.
 */
private fun getFocusedInvoiceId(focusedInvoiceId: MutableLongState): Long = focusedInvoiceId.longValue

private fun setFocusedInvoiceId(focusedInvoiceId: MutableLongState, value: Long) { focusedInvoiceId.longValue = value }

private fun getFocusedDocumentId(focusedDocumentId: MutableLongState): Long = focusedDocumentId.longValue

private fun setFocusedDocumentId(focusedDocumentId: MutableLongState, value: Long) { focusedDocumentId.longValue = value }

private fun getSearchOpen(searchOpen: MutableState<Boolean>): Boolean = searchOpen.value

private fun setSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }

/**
 * Returns the LocalDate held; LocalDate is immutable, so the stored day changes only when a new
 * value is written through the setter.
 */
private fun getOperationsDay(operationsDay: MutableState<LocalDate>): LocalDate = operationsDay.value

private fun setOperationsDay(operationsDay: MutableState<LocalDate>, value: LocalDate) { operationsDay.value = value }

private fun getDispatchSeedDay(dispatchSeedDay: MutableState<LocalDate>): LocalDate = dispatchSeedDay.value

private fun setDispatchSeedDay(dispatchSeedDay: MutableState<LocalDate>, value: LocalDate) { dispatchSeedDay.value = value }

private fun getIncidentRetrySeed(incidentRetrySeed: MutableState<PassengerIncident?>): PassengerIncident? = incidentRetrySeed.value

internal fun setIncidentRetrySeed(incidentRetrySeed: MutableState<PassengerIncident?>, value: PassengerIncident?) { incidentRetrySeed.value = value }

/**
 * Internal, like the Canarias service pair below, so the pending service can be set and read from
 * other files of the module.
 */
internal fun getPendingDecaServiceId(pendingDecaServiceId: MutableLongState): Long = pendingDecaServiceId.longValue

internal fun setPendingDecaServiceId(pendingDecaServiceId: MutableLongState, value: Long) { pendingDecaServiceId.longValue = value }

internal fun getPendingCanariasService(pendingCanariasService: MutableState<PassengerService?>): PassengerService? = pendingCanariasService.value

internal fun setPendingCanariasService(pendingCanariasService: MutableState<PassengerService?>, value: PassengerService?) { pendingCanariasService.value = value }

/**
 * Returns null whenever null was the last value written, so callers must handle the empty case.
 */
private fun getPendingCanariasChoice(pendingCanariasChoice: MutableState<PendingCanariasChoice?>): PendingCanariasChoice? = pendingCanariasChoice.value

private fun setPendingCanariasChoice(pendingCanariasChoice: MutableState<PendingCanariasChoice?>, value: PendingCanariasChoice?) { pendingCanariasChoice.value = value }

private fun getCircuitSeed(circuitSeed: MutableState<CircuitEditSeed?>): CircuitEditSeed? = circuitSeed.value

private fun setCircuitSeed(circuitSeed: MutableState<CircuitEditSeed?>, value: CircuitEditSeed?) { circuitSeed.value = value }

private fun getDirectoryReadyCompanyId(directoryReadyCompanyId: MutableLongState): Long = directoryReadyCompanyId.longValue

private fun setDirectoryReadyCompanyId(directoryReadyCompanyId: MutableLongState, value: Long) { directoryReadyCompanyId.longValue = value }

/**
 * Only the database id pair is internal; the directory id pair above stays private to this file.
 */
internal fun getDatabaseReadyCompanyId(databaseReadyCompanyId: MutableLongState): Long = databaseReadyCompanyId.longValue

internal fun setDatabaseReadyCompanyId(databaseReadyCompanyId: MutableLongState, value: Long) { databaseReadyCompanyId.longValue = value }

/**
 * Each of the three warning flags has its own holder, so marking one warning as shown leaves the
 * other two untouched.
 */
private fun getDatabaseSaveWarningShown(databaseSaveWarningShown: MutableState<Boolean>): Boolean = databaseSaveWarningShown.value

private fun setDatabaseSaveWarningShown(databaseSaveWarningShown: MutableState<Boolean>, value: Boolean) { databaseSaveWarningShown.value = value }

private fun getDirectorySyncWarningShown(directorySyncWarningShown: MutableState<Boolean>): Boolean = directorySyncWarningShown.value

private fun setDirectorySyncWarningShown(directorySyncWarningShown: MutableState<Boolean>, value: Boolean) { directorySyncWarningShown.value = value }

private fun getServicesSyncWarningShown(servicesSyncWarningShown: MutableState<Boolean>): Boolean = servicesSyncWarningShown.value

private fun setServicesSyncWarningShown(servicesSyncWarningShown: MutableState<Boolean>, value: Boolean) { servicesSyncWarningShown.value = value }

/**
 * Reads the current status through getCreditRecoveryStatus and passes it to
 * creditRecoveryAllowsEmission; when that returns false, check throws IllegalStateException with
 * the message below, otherwise it returns normally, so callers run it before emitting.
 */
internal fun requireCreditRecoveryReady(creditRecoveryStatus: MutableState<CreditRecoveryStatus>) {
    // The lambda builds the message only when the check fails, so a passing check never creates
    // the string.
    check(creditRecoveryAllowsEmission(getCreditRecoveryStatus(creditRecoveryStatus))) { "No se puede comprobar una hoja pendiente. Revisa el aviso antes de generar otro DeCa." }
}

/*
 * Holds two ViajerosWorkspace handlers that write passenger-operation changes, both gated on busy
 * being false and on databaseReadyCompanyId matching companyId. finishServiceAction sends vehicle
 * tasks and school routes to their own screens. For other services it checks the service against
 * the current opsData, then under saveMutex prepares a FINISH_SERVICE save, publishes it and
 * applies the response to opsData, lastSavedData and local storage. saveCircuitServices cleans and
 * validates a batch of circuit trips and upserts them into opsData in memory. It then either hands
 * off to requestCircuitConfirmation or reports the new circuit or quote.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.ServiceDecaTextLimits
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Handlers of the ViajerosWorkspace screen that finish a passenger service and save a circuit of
// services. showMessage, circuitAssignmentErrors, savedCircuitServices and requestCircuitConfirmation
// are declared with the rest of the screen.
@Suppress("UNUSED_PARAMETER", "UnusedPrivateMember")
private fun finishServiceAction(
    scope: CoroutineScope,
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    snapshotConflict: MutableState<PassengerOpsConflictSnapshot?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Long?>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<ViajerosSaveState>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<Pair<PassengerService, ChecklistPhase>?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    service: PassengerService,
    finalKm: Int
) {
    // These two kinds are only redirected: the screen value changes and nothing is saved or
    // validated.
    if (service.isVehicleTask()) { screen.value = "vehicle_tasks"; return }
    if (isSchoolRoute(service)) { screen.value = "school_routes"; return }
    // The else branch at the end shows the wait message when a save is running or the data loaded
    // belongs to another company.
    if (!busy.value && databaseReadyCompanyId.longValue == companyId.value) {
        if (!opsData.value.officeFinishSupported) {
            showMessage(message, error, "Actualiza desktop_ops.php en el servidor y recarga Servicios antes de usar esta acción.", true); return
        }
        // The caller's copy must still equal the copy in opsData. A removed service or any field
        // that differs under equals aborts, so a finish is never built from stale data.
        val currentService = opsData.value.services.firstOrNull { it.id == service.id }
        if (currentService == null || currentService != service) {
            showMessage(message, error, "El servicio cambió. Actualiza la operativa antes de finalizar.", true); return
        }
        // The company id is captured before launching so every later check compares against the
        // company that started the action, even if the user switches meanwhile.
        val targetCompanyId = companyId.value
        // Setting busy before launch makes a second tap fail the gate at once, before the
        // coroutine even runs.
        busy.value = true
        scope.launch {
            saveMutex.withLock {
                // This repeats the check after waiting for the lock. busy is reset by hand here
                // because this return happens before the try and its finally.
                if (databaseReadyCompanyId.longValue != targetCompanyId) {
                    memoryOnly(); raiseSnapshotConflict(targetCompanyId, snapshotConflict, companyId, showSnapshotConflictDialog); busy.value = false; return@launch
                }
                saveState.value = ViajerosSaveState.Saving
                try {
                    // Start km comes from the stored copy of the service and end km from the
                    // caller.
                    val saveData = preparePassengerOpsSaveData(
                        targetCompanyId, api, token, currentService,
                        lastSavedData = lastSavedData.value, currentOpsData = opsData.value, operation = PassengerOpsOperation.FINISH_SERVICE, startKm = currentService.kmStart, endKm = finalKm,
                    )
                    val response = api.publishPassengerOpsOffice(
                        token, saveData,
                        CompanyDocumentScope(targetCompanyId, "passengers"),
                    )
                    // Checked again after the network call; if the company changed, the response
                    // is dropped, and the finally still clears busy.
                    if (databaseReadyCompanyId.longValue != targetCompanyId) {
                        memoryOnly(); raiseSnapshotConflict(targetCompanyId, snapshotConflict, companyId, showSnapshotConflictDialog); return@launch
                    }
                    // The response is merged with opsData as it is now, which may have changed
                    // during the request, rather than with the data that was sent.
                    val savedData = applySavedPassengerOpsResponse(
                        response.data, currentOpsData = opsData.value, driveItems = saveData.driveItems,
                    )
                    opsData.value = savedData
                    markPassengersStoredLocallySafely(targetCompanyId, savedData)
                    resetStoredPassengerDocumentsForNewRevision(savedData.databaseRevision)
                    lastSavedData.value = savedData
                    databaseReadyCompanyId.longValue = targetCompanyId; saveState.value = ViajerosSaveState.Saved; lastSavedTime.value = nowTime()
                } catch (exception: Exception) {
                    // Any failure leaves the data in memory only and reports it under this label;
                    // busy is cleared by the finally in every case.
                    memoryOnly(); raiseApiFault(exception, "Guardando servicio finalizado")
                } finally { busy.value = false }
            }
        }
    } else showMessage(message, error, "Espera a que termine la carga o el guardado antes de finalizar.", true)
}

/**
 * Failures are thrown rather than shown, so callers must catch them: IllegalStateException for
 * readiness and text limits, IllegalArgumentException for assignment errors.
 */
private fun saveCircuitServices(
    company: CompanyAccess,
    drivers: MutableState<List<DriverAccess>>,
    scope: CoroutineScope,
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    currentQuoteIdentity: State<String>,
    snapshotConflict: MutableState<PassengerOpsConflictSnapshot?>,
    creditRecoveryStatus: MutableState<String?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Long?>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<ViajerosSaveState>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<Pair<PassengerService, ChecklistPhase>?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>,
    circuitSeed: MutableState<List<PassengerService>>,
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>,
    services: List<PassengerService>,
) {
    val ready = !busy.value && databaseReadyCompanyId.longValue == companyId.value
    check(ready) { "Espera a que termine la carga o el guardado. Tus cambios siguen en la ficha." }
    // An empty list changes nothing and shows no message.
    if (services.isEmpty()) return
    ServiceDecaTextLimits.firstError(services, drivers.value)?.let { throw IllegalStateException(it) }
    // This is computed from the incoming statuses, before the mapping below lowers them. For
    // example, one CONFIRMED trip plus one PLANNED trip gives false.
    val requestedConfirm = services.all {
        it.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)
    }
    // Every trip is stored as a new draft with cleaned texts and the current data of its drivers.
    val assigned = services.map { service ->
        val assignedDriver = drivers.value.firstOrNull { it.membershipId == service.driverMembershipId }
        // An id of zero or below becomes 0L, so -3 is stored as 0. Driver names and tax ids come
        // from the drivers list entry with the matching membership id, falling back to the values
        // already on the service. Plates and tax ids are uppercased with Locale.ROOT.
        service.copy(
            id = if (service.id > 0L) service.id else 0L,
            status = when (service.status) {
                // Only cancelled and quote trips keep their status; confirmed or in-progress trips
                // are saved as PLANNED and confirmed later by requestCircuitConfirmation.
                PassengerServiceStatus.CANCELLED, PassengerServiceStatus.QUOTE -> service.status
                else -> PassengerServiceStatus.PLANNED
            },
            clientName = sanitizeDecaSingleLine(service.clientName, 180),
            clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(Locale.ROOT),
            origin = sanitizeDecaSingleLine(service.origin, 180),
            destination = sanitizeDecaSingleLine(service.destination, 180),
            vehiclePlate = sanitizeDecaSingleLine(service.vehiclePlate, 30).uppercase(Locale.ROOT),
            driverName = sanitizeDecaSingleLine(assignedDriver?.driverName ?: service.driverName, 180),
            driverTaxId = sanitizeDecaSingleLine(assignedDriver?.dni ?: service.driverTaxId, 30).uppercase(Locale.ROOT),
            secondaryDriverName = sanitizeDecaSingleLine(
                drivers.value.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }?.driverName
                    ?: service.secondaryDriverName,
                180,
            ),
            secondaryDriverTaxId = sanitizeDecaSingleLine(
                drivers.value.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }?.dni
                    ?: service.secondaryDriverTaxId,
                30,
            ).uppercase(Locale.ROOT),
        )
    }
    // Only trips rejected by saveDraftAllowed are checked, and at most five of their errors go
    // into the message, one per line.
    circuitAssignmentErrors(opsData, assigned.filterNot(CircuitRelayPlanning::saveDraftAllowed)).takeIf { it.isNotEmpty() }
        ?.let { throw IllegalArgumentException("Circuito sin guardar: " + it.take(5).joinToString(separator = "\n")) }
    // This snapshot from before the upsert is passed as beforeCircuitChanges, so the confirmation
    // path can refer back to the state before the circuit.
    val beforeCircuitChanges = opsData.value
    // This only updates the in-memory data; no server call is made on this path.
    opsData.value = PassengerOpsStore.upsertServices(company.companyId, opsData.value, assigned)
    if (requestedConfirm) {
        requestCircuitConfirmation(
            message, error, opsData, currentQuoteIdentity, busy, snapshotConflict, company, scope,
            creditRecoveryStatus, databaseReadyCompanyId, companyId, drivers, lastSavedData,
            circuitDocumentJournal, api, saveMutex, showSnapshotConflictDialog, quoteAcceptanceInFlight,
            collaboratorTransferPaused, token, saveState, lastSavedTime, databaseSaveWarningShown,
            reservationView, reservationRetryKey, documents, reloadKey, documentOperationNeedsReview,
            circuitSeed, screen, pendingCanariasChoice,
            savedCircuitServices(opsData, services), beforeCircuitChanges,
        )
        // The confirmation path shows its own messages, so the summary below is skipped.
        return
    }
    // The name is taken from the first trip, with "Circuito" used when it is blank.
    val name = assigned.firstOrNull()?.tripName.orEmpty().ifBlank { "Circuito" }
    // The quote message appears only when every trip is a quote; a mix gets the circuit message.
    val asQuote = assigned.all { it.status == PassengerServiceStatus.QUOTE }
    // The value is the longest tripTotalDays, so trips of 2, 3 and 3 days give 3. The fallback of
    // 1 would apply only to an empty list, which already returned.
    val totalDays = assigned.maxOfOrNull { it.tripTotalDays } ?: 1
    showMessage(message, error, if (asQuote) "$name creado como un único presupuesto: $totalDays días y ${assigned.size} jornadas. Revisa los trayectos antes de pasarlo a Planificado/Confirmado." else "$name creado como un único circuito: $totalDays días y ${assigned.size} trayectos. Cada conductor y vehículo queda ocupado durante sus bloques de tramos asignados al guardarse en el servidor.", false)
}

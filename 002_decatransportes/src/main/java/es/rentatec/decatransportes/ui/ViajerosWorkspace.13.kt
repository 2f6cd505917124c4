/*
 * Saves an edited circuit of passenger services and routes a chosen service to the screen that
 * handles it. The save path blocks while busy or while the loaded database company differs from
 * the selected one. It then normalises each service against the stored ops data and driver list,
 * and rejects the circuit on assignment errors. Otherwise it upserts the services into the ops
 * data and, when any active status is involved, hands off to requestCircuitConfirmation. Network
 * work runs in coroutines launched on the caller's scope, sharing saveMutex, busy and the message
 * and error states.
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
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

// This file holds one slice of the workspace screen logic: saving the circuit of
// passenger services, opening the vehicle or school screens for a service, and
// requesting the circuit confirmation. The helpers below are declared elsewhere in the workspace:
//   fun readCompanyId(companyId: MutableState<Long>): Long
//   fun readDatabaseReadyCompanyId(state: MutableLongState): Long
//   fun readDrivers(drivers: MutableState<List<DriverAccess>>): List<DriverAccess>
//   fun readOpsData(opsData: MutableState<PassengerOpsData>): PassengerOpsData
//   fun writeOpsData(opsData: MutableState<PassengerOpsData>, data: PassengerOpsData)
//   fun readPlanningPending(state: MutableState<JSONObject?>): JSONObject?
//   fun isBusy(busy: MutableState<Boolean>): Boolean
//   fun setScreen(screen: MutableState<String>, s: String)
//   fun showMessage(message: MutableState<String>, error: MutableState<Boolean>, text: String, isError: Boolean = false)
//   fun circuitAssignmentErrors(opsData: MutableState<PassengerOpsData>, services: List<PassengerService>): List<String>
//   fun savedCircuitServices(opsData: MutableState<PassengerOpsData>, requested: List<PassengerService>): List<PassengerService>
//   fun requestCircuitConfirmation(opsData, currentQuoteIdentity, busy, snapshotConflict, message, error, company, scope, ..., services, beforeCircuitChanges = null)
//   suspend fun circuitIdsSave(ids, company, busy, saveMutex, api, token, opsData, message, error)
//   suspend fun planningVehicleAssignment(busy, saveMutex, company, id, api, token, opsData, message, error)
private fun confirmCircuitIds(
    scope: CoroutineScope,
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    ids: List<Long>
) {
    // Fire-and-forget: the caller returns at once, and the outcome of circuitIdsSave is reported
    // only through busy, opsData, message and error.
    scope.launch { circuitIdsSave(ids, company, busy, saveMutex, api, token, opsData, message, error) }
}

/**
 * Pure pass-through to requestCircuitConfirmation with the same argument order;
 * beforeCircuitChanges is not passed, so it takes its default of null.
 */
private fun requestCircuitConfirmationFrom(
    opsData: MutableState<PassengerOpsData>,
    currentQuoteIdentity: State<String>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<JSONObject?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    company: CompanyAccess,
    scope: CoroutineScope,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    drivers: MutableState<List<DriverAccess>>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<JSONObject>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>,
    circuitSeed: MutableState<List<PassengerService>?>,
    screen: MutableState<String>,
    pendingCanariasChoice: MutableState<JSONObject?>,
    services: List<PassengerService>
) {
    // The argument order must match requestCircuitConfirmation's parameter list exactly, since
    // many neighbouring parameters share the same MutableState types.
    requestCircuitConfirmation(opsData, currentQuoteIdentity, busy, snapshotConflict, message, error, company, scope, databaseReadyCompanyId, companyId, drivers, lastSavedData, circuitDocumentJournal, api, saveMutex, showSnapshotConflictDialog, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, documents, reloadKey, documentOperationNeedsReview, circuitSeed, screen, pendingCanariasChoice, services)
}

/**
 * Normalises, validates and stores a list of services, then either asks for confirmation or
 * reports a plain update; nothing is written when a guard or validation fails.
 */
private fun saveCircuitServices(
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    currentQuoteIdentity: State<String>,
    snapshotConflict: MutableState<JSONObject?>,
    scope: CoroutineScope,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<JSONObject>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>,
    circuitSeed: MutableState<List<PassengerService>?>,
    screen: MutableState<String>,
    pendingCanariasChoice: MutableState<JSONObject?>,
    services: List<PassengerService>
) {
    // Saving against a company whose data has not finished loading would upsert into the wrong
    // company's ops data, so both conditions abort with a message.
    if (isBusy(busy) || readDatabaseReadyCompanyId(databaseReadyCompanyId) != readCompanyId(companyId)) {
        showMessage(message, error, "Espera a que termine la carga o el guardado.")
        return
    }
    // An empty list returns silently, with no message and no write.
    if (services.isEmpty()) return
    val opsActivas = setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
    // Taken before any write, so it reflects the circuit as currently stored.
    val originalCircuit = savedCircuitServices(opsData, services)
    // Confirmation is needed if either side is active; for example, editing a stored CONFIRMED
    // service down to PLANNED still requires it because originalCircuit contains CONFIRMED.
    val requiereConfirmacion = services.any { it.status in opsActivas } || originalCircuit.any { it.status in opsActivas }
    val normalized = services.map { service ->
        val existing = readOpsData(opsData).services.firstOrNull { it.id == service.id && service.id > 0L }
        // When a driver with the same membershipId exists, its name and dni override the text
        // typed on the service. Otherwise the service's own fields are kept.
        val driver = readDrivers(drivers).firstOrNull { it.membershipId == service.driverMembershipId }
        val secondary = readDrivers(drivers).firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
        // An operational status is only kept if the stored service already had one.
        val status = if (service.status in opsActivas && existing?.status !in opsActivas) PassengerServiceStatus.PLANNED else service.status
        // Text fields are cut to 180 or 30 characters, and tax ids and plates are uppercased with
        // Locale.ROOT so the result does not depend on the device language.
        service.copy(
            id = existing?.id ?: 0L,
            status = status,
            clientName = sanitizeDecaSingleLine(service.clientName, 180),
            clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(Locale.ROOT),
            origin = sanitizeDecaSingleLine(service.origin, 180),
            destination = sanitizeDecaSingleLine(service.destination, 180),
            vehiclePlate = sanitizeDecaSingleLine(service.vehiclePlate, 30).uppercase(Locale.ROOT),
            driverName = sanitizeDecaSingleLine(driver?.driverName ?: service.driverName, 180),
            driverTaxId = sanitizeDecaSingleLine(driver?.dni ?: service.driverTaxId, 30).uppercase(Locale.ROOT),
            secondaryDriverName = sanitizeDecaSingleLine(secondary?.driverName ?: service.secondaryDriverName, 180),
            secondaryDriverTaxId = sanitizeDecaSingleLine(secondary?.dni ?: service.secondaryDriverTaxId, 30).uppercase(Locale.ROOT),
            decaDocumentId = existing?.decaDocumentId ?: 0L,
            decaNeedsUpdate = existing != null && (service.decaNeedsUpdate || existing.decaNeedsUpdate),
            decaGeneratedAt = existing?.decaGeneratedAt.orEmpty()
        )
    }
    // Validation runs on the normalised list, so it sees demoted statuses and resolved driver data
    // rather than the raw input.
    val operacionErrors = circuitAssignmentErrors(opsData, normalized)
    if (operacionErrors.isNotEmpty()) {
        // Only the first five errors are shown, one per line, and the message is flagged as an
        // error.
        showMessage(message, error, "Circuito sin guardar: " + operacionErrors.take(5).joinToString("\n"), true)
        return
    }
    // Snapshot of the ops data before the upsert, passed on as beforeCircuitChanges so the
    // confirmation flow receives the pre-save state.
    val beforeCircuit = readOpsData(opsData)
    // The write happens before confirmation is requested, so the circuit is stored locally even
    // when confirmation follows.
    writeOpsData(opsData, PassengerOpsStore.upsertServices(company.companyId, readOpsData(opsData), normalized))
    // savedCircuitServices is evaluated again here after writeOpsData, whereas originalCircuit was
    // taken before it.
    if (requiereConfirmacion) {
        requestCircuitConfirmation(
            opsData, currentQuoteIdentity, busy, snapshotConflict, message, error, company, scope,
            databaseReadyCompanyId, companyId, drivers, lastSavedData,
            circuitDocumentJournal, api, saveMutex, showSnapshotConflictDialog, token, saveState,
            lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
            documents, reloadKey, documentOperationNeedsReview, circuitSeed, screen,
            pendingCanariasChoice, savedCircuitServices(opsData, services), beforeCircuit
        )
        // Returning here suppresses the plain success message below; the confirmation flow reports
        // its own result.
        return
    }
    // Reached only when neither the requested nor the stored circuit holds an active status.
    showMessage(message, error, "Circuito actualizado. No hace falta abrir las jornadas para confirmarlo o eliminarlo.")
}

/**
 * Chooses a destination by the service's kind; only services that are neither kind start a
 * vehicle-assignment request.
 */
private fun openServiceScreen(
    scope: CoroutineScope,
    opsData: MutableState<PassengerOpsData>,
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    planningPending: MutableState<JSONObject?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    saveMutex: Mutex,
    company: CompanyAccess,
    api: DecaApiClient,
    token: String,
    id: Long
) {
    // Vehicle tasks are checked first, so a service matching both tests opens vehicle_tasks.
    if (readOpsData(opsData).services.any { it.id == id && it.isVehicleTask() }) {
        setScreen(screen, "vehicle_tasks")
        return
    }
    if (readOpsData(opsData).services.any { it.id == id && it.isSchoolRoute() }) {
        setScreen(screen, "school_routes")
        return
    }
    // This guard covers only the planning path; the screen switches above work even while busy. An
    // id that matches no stored service also reaches this point.
    if (isBusy(busy) || readPlanningPending(planningPending) != null) {
        showMessage(message, error, "Espera a que se confirme la planificación pendiente.", true)
        return
    }
    // The launched assignment shares saveMutex with the save paths, so it is serialised with them
    // through that mutex.
    scope.launch {
        planningVehicleAssignment(busy, saveMutex, company, id, api, token, opsData, message, error)
    }
}

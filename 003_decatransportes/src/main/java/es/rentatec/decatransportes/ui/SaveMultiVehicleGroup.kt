/*
 * Saves a group of several vehicle units for one passenger service and, when a DeCA choice is
 * given, goes on to complete that group. The private suspend function checks that the quote
 * identity is unchanged and that the screen state allows saving, and may verify server support. It
 * then refreshes the DeCA group state on the IO dispatcher, builds the request and sends it
 * through executePlanningMutation. If a choice is present, it finishes by calling
 * completeMultiVehicleGroup. The Compose state holders and saveMutex are handed unchanged to both
 * helpers, so they share one view of the screen state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.MultiAutocarUnit
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun saveMultiVehicleGroup(
    identity: Triple<Long, Long, String>,
    service: PassengerService,
    choice: MultiVehicleDecaChoice?,
    units: List<MultiAutocarUnit>,
    api: DecaApiClient,
    key: String,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    opsData: MutableState<PassengerOpsData>,
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    companyId: MutableState<Long?>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>?>,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>?>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // A lambda rather than a captured value, so each later check reads the identity current at
    // that moment, after any suspension.
    val identityNow = { currentQuoteIdentity.value }
    if (identity != identityNow()) {
        // This is the coroutine cancellation type, so the caller treats a changed company or
        // session as cancellation rather than as a save error.
        throw CancellationException("La empresa o la sesión ha cambiado.")
    }
    // Saving requires no running operation, no pending snapshot conflict, and services loaded for
    // this company (identity.first). Otherwise check throws IllegalStateException with the given
    // message.
    check(
        busy.value == false &&
            snapshotConflict.value == false &&
            databaseReadyCompanyId.value == identity.first
    ) {
        "Actualiza Servicios antes de guardar el grupo."
    }
    // The status must match the choice. A null choice requires PLANNED, and any choice requires
    // CONFIRMED. For example, a CONFIRMED service with no choice fails here.
    check(
        service.status == if (choice == null) {
            PassengerServiceStatus.PLANNED
        } else {
            PassengerServiceStatus.CONFIRMED
        }
    ) {
        "Revisa el estado del servicio y la elección del DeCA antes de guardar."
    }
    // Generating now needs the safe DeCA confirmation when any unit is not a known taxi.
    if (choice?.generateNow == true && units.any { unit ->
            opsData.value.vehicles.none { vehicle ->
                vehicle.isTaxi && sameMultiVehiclePlate(vehicle.plate, unit.vehiclePlate)
            }
        }
    ) {
        // Reached only when generateNow is true and at least one unit's plate matches no known
        // taxi. With two units where only one is a listed taxi, this check still applies.
        check(opsData.value.pcRevisionStageSupported) {
            "El servidor no tiene disponible la confirmación segura con DeCA. " +
                "Actualiza Servicios y revisa su instalación antes de crear el grupo."
        }
        // The Canarias value itself is unused. Only its presence triggers verification, which runs
        // off the main thread.
        choice.canarias?.let {
            withContext(Dispatchers.IO) { verifyCanariasSupport(api, identity) }
        }
    }
    // Runs for every save, with or without a choice, before the request is built.
    withContext(Dispatchers.IO) { refreshDecaGroupState(api, identity) }
    // The refresh suspended, so the identity may have changed meanwhile.
    if (identity != identityNow()) {
        throw CancellationException("La empresa o la sesión ha cambiado.")
    }
    // The caller's key is passed as the idempotency key. No fallback group id is supplied.
    val request = api.multiAutocarRequest(
        companyId = identity.first,
        service = service,
        units = units,
        idempotencyKey = key,
        fallbackGroupId = null
    )
    // Sends the request to the service_multi.php endpoint using the shared session, mutex and
    // state holders. The returned result supplies the group id used below.
    val result = executePlanningMutation(
        initialSession = initialSession,
        token = token,
        saveMutex = saveMutex,
        planningJournalReady = planningJournalReady,
        busy = busy,
        companyId = companyId,
        currentQuoteIdentity = currentQuoteIdentity,
        planningPending = planningPending,
        snapshotConflict = snapshotConflict,
        showSnapshotConflictDialog = showSnapshotConflictDialog,
        lastSavedData = lastSavedData,
        opsData = opsData,
        quoteAcceptanceInFlight = quoteAcceptanceInFlight,
        collaboratorTransferPaused = collaboratorTransferPaused,
        api = api,
        saveState = saveState,
        lastSavedTime = lastSavedTime,
        databaseSaveWarningShown = databaseSaveWarningShown,
        reservationView = reservationView,
        reservationRetryKey = reservationRetryKey,
        documents = documents,
        databaseReadyCompanyId = databaseReadyCompanyId,
        directoryReadyCompanyId = directoryReadyCompanyId,
        savedVehicles = savedVehicles,
        savedContractors = savedContractors,
        message = message,
        error = error,
        endpoint = "service_multi.php",
        request = request
    )
    // Checked again after the mutation suspended. A change here stops before any completion step.
    if (identity != identityNow()) {
        throw CancellationException("La empresa o la sesión ha cambiado.")
    }
    // With no choice, the group stays planned and the function ends after the save.
    if (choice != null) {
        try {
            val groupId = result.getString("group_id")
            // Reads services from opsData as it stands after the mutation and keeps those whose
            // multiGroupId equals the returned group id.
            val created = opsData.value.services
                .filter { it.multiGroupId == groupId }
            // Every unit must appear. With 3 units and only 2 matching services, this fails and is
            // rewrapped below.
            check(created.size == units.size) {
                "No se pudo verificar el grupo completo guardado."
            }
            completeMultiVehicleGroup(
                saveMutex = saveMutex,
                busy = busy,
                snapshotConflict = snapshotConflict,
                databaseReadyCompanyId = databaseReadyCompanyId,
                companyId = companyId,
                currentQuoteIdentity = currentQuoteIdentity,
                drivers = drivers,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                lastSavedData = lastSavedData,
                opsData = opsData,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                token = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                message = message,
                error = error,
                documents = documents,
                documentOperationNeedsReview = documentOperationNeedsReview,
                created = created,
                choice = choice
            )
        } catch (failure: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the generic
            // branch would turn cancellation into a save failure.
            throw failure
        } catch (failure: Exception) {
            // The group is already stored at this point, so the message warns against confirming
            // again. It appends the cause's message, or nothing if that is null, and keeps the
            // original exception as the cause.
            throw IllegalStateException(
                "El grupo ya está guardado. Revisa sus fichas antes de volver a confirmar. " +
                    (failure.message ?: ""),
                failure
            )
        }
    }
}

/*
 * Saves a group of passenger services split across several vehicles, checking before each stage
 * that the company or session has not changed. It first requires an idle workspace with no
 * snapshot conflict whose data is loaded for this company, and a service status that matches
 * whether a DeCA choice was given. It then prepares server-side pricing, and Canarias validation
 * when needed, on the IO dispatcher. The request is sent through
 * viajerosWorkspaceExecutePlanningMutation, which is handed the same Compose state holders and
 * mutex. When a choice exists, the services just created are read back from opsData and passed to
 * completeMultiVehicleGroup.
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

/**
 * identity.first serves as the company id and identity.third is the first argument of the API
 * calls; any mismatch with currentQuoteIdentity at a checkpoint abandons the save.
 */
suspend fun viajerosWorkspaceSaveGroup(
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
    companyId: MutableState<Long>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // A CancellationException is thrown rather than an ordinary error, so the catch below passes
    // it on unwrapped instead of turning it into a review warning.
    if (identity != currentQuoteIdentity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    // check throws IllegalStateException with this message, so a workspace loaded for another
    // company blocks the save.
    check(!busy.value && !snapshotConflict.value && databaseReadyCompanyId.longValue == identity.first) { "Actualiza Servicios antes de guardar el grupo." }
    // For example, with no DeCA choice the service must be PLANNED, and with any choice it must be
    // CONFIRMED.
    check(service.status == if (choice == null) PassengerServiceStatus.PLANNED else PassengerServiceStatus.CONFIRMED) { "Revisa el estado del servicio y la elección del DeCA antes de guardar." }
    // A unit without a matching taxi among the current vehicles needs the server-side DeCA confirmation stage.
    val generateMultiGroup = choice != null && choice.generateNow && units.any { unit -> !opsData.value.vehicles.any { it.isTaxi && sameMultiVehiclePlate(it.plate, unit.vehiclePlate) } }
    if (generateMultiGroup) {
        // The Canarias preparation below runs only when the choice carries a canarias value.
        check(opsData.value.pcRevisionStageSupported) { "El servidor no tiene disponible la confirmación segura con DeCA. Actualiza Servicios y revisa su instalación antes de crear el grupo." }
        choice?.canarias?.let { withContext(Dispatchers.IO) { api.prepareCanariasMultiServiceValidation(identity.third, identity.first) } }
    }
    // Pricing is prepared for every save, including saves without a DeCA choice.
    withContext(Dispatchers.IO) { api.ensureMultiVehiclePricing(identity.third, identity.first) }
    // The identity is checked again because the IO calls above suspend, and the company or session
    // may have changed while they ran.
    if (identity != currentQuoteIdentity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    // The request is built from the identity's company id, the service, all units and the key.
    val request = api.multiAutocarRequest(identity.first, service, units, key, null)
    // The mutation posts to service_multi.php and its returned JSON supplies the group id below.
    val result = viajerosWorkspaceExecutePlanningMutation(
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
        action = "service_multi.php",
        payload = request
    )
    // The mutation also suspends, so the identity is checked once more before the group is
    // completed.
    if (identity != currentQuoteIdentity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    if (choice != null) {
        // The group is already stored here, so any later failure is reported as needing a manual review.
        try {
            // getString throws if group_id is absent, and the catch then reports that failure as a
            // stored group that needs review.
            val groupId = result.getString("group_id")
            val created = opsData.value.services.filter { it.multiGroupId == groupId }
            // For example, with three units but only two services carrying this group id, the
            // check fails and the save is reported as needing a manual review.
            check(created.size == units.size) { "No se pudo verificar el grupo completo guardado." }
            completeMultiVehicleGroup(saveMutex, busy, snapshotConflict, databaseReadyCompanyId, companyId, currentQuoteIdentity, drivers, showSnapshotConflictDialog, lastSavedData, opsData, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, message, error, documents, documentOperationNeedsReview, created, choice)
        } catch (exception: Exception) {
            // Cancellation keeps its type, so an identity change is not mistaken for a failed
            // completion.
            if (exception is CancellationException) throw exception
            // orEmpty keeps the text intact when the underlying exception has no message, and the
            // original exception stays attached as the cause.
            throw IllegalStateException("El grupo ya está guardado. Revisa sus fichas antes de volver a confirmar. ${exception.message.orEmpty()}", exception)
        }
    }
}

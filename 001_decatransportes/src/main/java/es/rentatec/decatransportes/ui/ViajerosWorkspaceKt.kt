/*
 * Saves a group of passenger services spread over several vehicles and, when a DeCA choice is
 * given, completes that group's DeCA step right after the save. The function first checks the
 * expected company and session identity, the screen's readiness flags and the service's status. It
 * then runs the DeCA prerequisite and group-save checks on the IO dispatcher and sends the request
 * to service_multi.php through executePlanningMutation. The identity is checked again after each
 * suspending step, so a company or session change cancels the flow instead of writing to the wrong
 * account. Errors after the save are rethrown with a note that the group already exists.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Most parameters are Compose state holders shared with the screen, and they are passed straight
 * through to executePlanningMutation and completeMultiVehicleGroup.
 */
private suspend fun confirmMultiVehicleGroup(
    expected: Triple<Long, Long, String>,
    source: PassengerService,
    decaChoice: MultiVehicleDecaChoice?,
    units: List<MultiAutocarUnit>,
    api: DecaApiClient,
    sessionToken: String,
    identity: State<Triple<Long, Long, String>>,
    busy: MutableState<Boolean>,
    hasSnapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    data: MutableState<PassengerOpsData>,
    creditRecovery: MutableState<CreditRecoveryStatus>,
    session: SessionPayload,
    token: String,
    planningMutex: Mutex,
    journalReady: MutableState<Boolean>,
    activeCompanyId: MutableState<Long>,
    pending: MutableState<JSONObject?>,
    conflictDialog: MutableState<Boolean>,
    savedData: MutableState<PassengerOpsData>,
    quoteBusy: MutableState<Boolean>,
    collaboratorRevoked: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSave: MutableState<String>,
    warningShown: MutableState<Boolean>,
    reservation: MutableState<CircuitReservationView?>,
    reservationVersion: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    directoryReady: MutableLongState,
    vehicles: MutableState<List<SavedVehicle>>,
    contractors: MutableState<List<SavedContractor>>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    documentsNeedRetry: MutableState<Boolean>,
) {
    // A changed identity throws a CancellationException, which coroutine code treats as
    // cancellation rather than as a failure.
    if (expected != identity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    // The save is refused while the screen is busy, holds a snapshot conflict, or has its database
    // loaded for another company.
    check(!busy.value && !hasSnapshotConflict.value && databaseReadyCompanyId.longValue == expected.first) {
        "Actualiza Servicios antes de guardar el grupo."
    }
    // With no DeCA choice the service must still be PLANNED. With a choice it must already be
    // CONFIRMED.
    val expectedState = if (decaChoice == null) PassengerServiceStatus.PLANNED else PassengerServiceStatus.CONFIRMED
    check(source.status == expectedState) {
        "Revisa el estado del servicio y la elección del DeCA antes de guardar."
    }
    // The extra checks apply only when the DeCA is generated now and at least one unit's plate
    // matches no taxi in the loaded vehicles. For example, two units where only one is a known
    // taxi still trigger them, but units that are all taxis skip them.
    if (decaChoice != null && decaChoice.generateNow && units.any { unit ->
            data.value.vehicles.none { it.isTaxi && sameMultiVehiclePlate(it.plate, unit.vehiclePlate) }
        }) {
        requireCreditRecoveryReady(creditRecovery)
        check(data.value.pcRevisionStageSupported) {
            "El servidor no tiene disponible la confirmación segura con DeCA. Actualiza Servicios y revisa su instalación antes de crear el grupo."
        }
        if (decaChoice.canarias != null) {
            // The Canarias check runs only when the choice carries Canarias data.
            withContext(Dispatchers.IO) { runCanariasGroupCheck(api, expected) }
        }
    }
    withContext(Dispatchers.IO) { runGroupSaveCheck(api, expected) }
    // The checks above suspended, so the identity is compared again before the request is built.
    if (expected != identity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    val request = api.multiAutocarRequest(expected.first, source, units, sessionToken, null)
    val created = executePlanningMutation(
        session, token, planningMutex, journalReady, busy, activeCompanyId, identity, pending, hasSnapshotConflict,
        conflictDialog, savedData, data, quoteBusy, collaboratorRevoked, api, saveState, lastSave, warningShown,
        reservation, reservationVersion, documents, databaseReadyCompanyId, directoryReady, vehicles, contractors,
        message, error, "service_multi.php", request
    )
    // From here the group exists on the server, so a later identity change only cancels the DeCA
    // completion.
    if (expected != identity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    if (decaChoice != null) {
        try {
            val groupId = created.getString("group_id")
            // Services are matched by the returned group_id in the current data.value. The count
            // must equal the units sent, so 3 units need 3 services carrying that id.
            val groupServices = data.value.services.filter { it.multiGroupId == groupId }
            check(groupServices.size == units.size) { "No se pudo verificar el grupo completo guardado." }
            completeMultiVehicleGroup(
                planningMutex, creditRecovery, busy, hasSnapshotConflict, databaseReadyCompanyId, activeCompanyId,
                identity, drivers, conflictDialog, savedData, data, quoteBusy, collaboratorRevoked, api, token,
                saveState, lastSave, warningShown, reservation, reservationVersion, message, error, documents,
                documentsNeedRetry, groupServices, decaChoice
            )
        } catch (error: Exception) {
            // Cancellation is rethrown unchanged so it is not reported as a failed confirmation.
            if (error is CancellationException) throw error
            // The message says the group is saved, so a retry does not create it twice.
            throw IllegalStateException("El grupo ya está guardado. Revisa sus fichas antes de volver a confirmar. ${error.message.orEmpty()}", error)
        }
    }
}

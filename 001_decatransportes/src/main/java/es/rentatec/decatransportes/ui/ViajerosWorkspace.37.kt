/*
 * Helpers for the passenger services workspace that do three things: start a DeCA request for a
 * pending service, check driver assignments across a circuit, and map requested circuit services
 * back to their stored versions. They keep no state of their own. All reads and writes go through
 * the Compose state objects passed in by the caller. The DeCA request only posts a
 * Peninsular/Canarias choice, and the save-and-request or deferral runs later from whichever
 * callback is chosen.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.DriverAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private fun requestPendingServiceDeca(
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    missingServiceDecaData: MutableState<MissingServiceDecaData?>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean?>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>,
    selected: PassengerService
) {
    // Reading both values now freezes them, so either callback works with the identity and data
    // from when the choice was posted, even if opsData changes before the user answers.
    val dataIdentity = currentQuoteIdentity.value
    val dataToSave = opsData.value
    // Nothing is saved or requested here. Peninsular leads to a save followed by the request,
    // while Canarias hands the same snapshot to the deferral path.
    pendingCanariasChoice.value = PendingCanariasChoice(
        title = "Generar DeCA del servicio",
        message = "Selecciona Canarias si el servicio se realiza allí.",
        onPeninsular = { saveAndRequestPendingServiceDeca(dataIdentity, dataToSave, selected, currentQuoteIdentity, opsData, company, token, initialSession, scope, creditRecoveryStatus, message, error, busy, databaseReadyCompanyId, companyId, snapshotConflict, drivers, missingServiceDecaData, saveMutex, showSnapshotConflictDialog, lastSavedData, quoteAcceptanceInFlight, collaboratorTransferPaused, api, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, documents, documentOperationNeedsReview) },
        onCanarias = { deferPendingServiceDeca(dataIdentity, dataToSave, selected, currentQuoteIdentity, opsData, message, error, pendingDecaServiceId, pendingCanariasService, draft, revision, screen) }
    )
}

/**
 * Services transferred to a collaborator are skipped. For each remaining service, the driver
 * profile is found by membershipId (null when absent) and DriverAvailability decides the error.
 * Null results are dropped, so the list holds only real problems in service order. For example,
 * two services, one transferred and one team-driven with both drivers failing, give two messages,
 * the second prefixed "Segundo conductor".
 */
private fun circuitAssignmentErrors(opsData: MutableState<PassengerOpsData>, services: List<PassengerService>): List<String> =
    services.filterNot { it.isTransferredToCollaborator }.flatMap { service ->
        buildList {
            DriverAvailability.assignmentError(
                opsData.value.driverProfiles.firstOrNull { it.membershipId == service.driverMembershipId },
                service
            )?.let { add(it) }
            if (service.teamDriving) {
                // Check the second driver as if they were the assigned driver of the service.
                val secondary = service.copy(driverMembershipId = service.secondaryDriverMembershipId, driverName = service.secondaryDriverName)
                DriverAvailability.assignmentError(
                    opsData.value.driverProfiles.firstOrNull { it.membershipId == secondary.driverMembershipId },
                    secondary
                )?.let { add("Segundo conductor: $it") }
            }
        }
    }

private fun savedCircuitServices(
    opsData: MutableState<PassengerOpsData>,
    requested: List<PassengerService>
): List<PassengerService> {
    // Ids of zero or less and blank references are left out, so unsaved entries cannot match
    // stored ones on a default value.
    val groupIds = requested.map { it.tripGroupId }.filter { it > 0 }.toSet()
    val ids = requested.map { it.id }.filter { it > 0 }.toSet()
    val refs = requested.map { it.reference }.filter { it.isNotBlank() }.toSet()
    // Match by trip group when any is known, otherwise by id or reference.
    return opsData.value.services.filter {
        // Once any trip group is known, only the group decides. Requesting one service of group 7
        // returns every stored service of group 7, including ones that were not requested.
        if (groupIds.isNotEmpty()) it.tripGroupId in groupIds
        else it.id in ids || (it.reference.isNotBlank() && it.reference in refs)
    }.map { saved ->
        val edit = requested.firstOrNull {
            // A positive id matches by id alone. Without one, both group and reference must agree,
            // so an entry with a blank reference can match a stored one that also has a blank
            // reference.
            if (it.id > 0) it.id == saved.id else it.tripGroupId == saved.tripGroupId && it.reference == saved.reference
        }
        // Only an IN_PROGRESS status is carried over from the requested edit. Every other field,
        // and every other status, comes from the stored service.
        if (edit?.status == PassengerServiceStatus.IN_PROGRESS) {
            saved.copy(status = PassengerServiceStatus.IN_PROGRESS)
        } else saved
    }
}

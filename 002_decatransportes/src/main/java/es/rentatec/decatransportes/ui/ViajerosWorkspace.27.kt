/*
 * Builds the state for one DeCA request on a passenger service and works out which drivers and
 * saved circuit stages an operation touches. The request function does not act at once: it stores
 * a Canarias choice in shared UI state, and the accept or decline callback later carries the work
 * on. The circuit helpers read the current ops data. One returns readable assignment errors for
 * main and team drivers. The other maps requested stages onto the stored services.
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

// Asks whether the service runs in Canarias before generating its DeCA.
private fun requestPendingServiceDeca(
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    missingServiceDecaData: MutableState<MissingServiceDecaData>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>,
    selected: PassengerService
) {
    // Read once here so both callbacks receive the quote identity and ops data as they stood when
    // the question was asked, alongside the live state holders.
    val identity = currentQuoteIdentity.value
    val snapshot = opsData.value
    // Setting this value is the only effect; nothing is generated until a callback runs.
    pendingCanariasChoice.value = PendingCanariasChoice(
        title = "Generar DeCA del servicio",
        description = "Selecciona Canarias si el servicio se realiza allí.",
        onAccept = {
            pendingServiceDecaAccept(
                identity, snapshot, selected, currentQuoteIdentity, opsData,
                company, token, initialSession, scope, message, error, busy,
                databaseReadyCompanyId, companyId, snapshotConflict, drivers,
                missingServiceDecaData, saveMutex, showSnapshotConflictDialog,
                lastSavedData, api, saveState, lastSavedTime,
                databaseSaveWarningShown, reservationView, reservationRetryKey,
                documents, documentOperationNeedsReview
            )
        },
        onDecline = {
            pendingServiceDecaDecline(
                identity, snapshot, selected, currentQuoteIdentity, opsData,
                message, error, pendingDecaServiceId, pendingCanariasService,
                draft, revision, screen
            )
        }
    )
}

/**
 * Flattens per-service errors into one list, so an empty list means every main and team driver
 * passed the check.
 */
private fun circuitAssignmentErrors(
    opsData: MutableState<PassengerOpsData>,
    services: List<PassengerService>
): List<String> = services.flatMap { service ->
    buildList {
        // A driver with no matching profile is passed as null; turning that into an error or not
        // is left to assignmentError.
        DriverAvailability.assignmentError(
            opsData.value.driverProfiles.firstOrNull { it.membershipId == service.driverMembershipId },
            service
        )?.let(::add)
        // The second driver is checked only on team-driving services; its errors are prefixed so
        // they stay apart from main-driver errors.
        if (service.teamDriving) {
            // Checks the second driver as if it were the main one
            val secondService = service.copy(
                driverMembershipId = service.secondaryDriverMembershipId,
                driverName = service.secondaryDriverName
            )
            // The copy carries the secondary driver, so the same profile lookup and availability
            // rule apply unchanged.
            DriverAvailability.assignmentError(
                opsData.value.driverProfiles.firstOrNull {
                    it.membershipId == secondService.driverMembershipId
                },
                secondService
            )?.let { add("Segundo conductor: $it") }
        }
    }
}

// Finds the saved stages of the requested circuit (by trip group, else by id or reference)
// and keeps the in-progress status asked for.
private fun savedCircuitServices(
    opsData: MutableState<PassengerOpsData>,
    requested: List<PassengerService>
): List<PassengerService> {
    // Ids of zero or less and blank references are dropped, so unsaved stages add no match keys.
    val groupIds = requested.map { it.tripGroupId }.filter { it > 0L }.toSet()
    val ids = requested.map { it.id }.filter { it > 0L }.toSet()
    val references = requested.map { it.reference }.filter { it.isNotBlank() }.toSet()
    return opsData.value.services.filter { service ->
        when {
            // Any trip group wins: a request with group 7 and id 12 returns every stored stage of
            // group 7, and ids and references are ignored.
            groupIds.isNotEmpty() -> service.tripGroupId in groupIds
            else -> service.id in ids || service.reference.isNotBlank() && service.reference in references
        }
    }.map { service ->
        val requestedService = requested.firstOrNull {
            // Positive ids match by id alone; otherwise both group and reference must agree. A
            // stored stage with no matching request keeps its own status.
            if (it.id > 0L) it.id == service.id else it.tripGroupId == service.tripGroupId && it.reference == service.reference
        }
        // Only IN_PROGRESS is carried over from the request; any other requested status leaves the
        // stored one untouched.
        if (requestedService?.status == PassengerServiceStatus.IN_PROGRESS) {
            service.copy(status = PassengerServiceStatus.IN_PROGRESS)
        } else {
            service
        }
    }
}

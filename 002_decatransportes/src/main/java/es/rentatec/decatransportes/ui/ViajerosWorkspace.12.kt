/*
 * Validates a passenger service edited in the UI and decides how to store it and whether a DeCA
 * document must be created, revised or left alone. It first sends vehicle tasks and school routes
 * to their own screens. Otherwise it builds a sanitized candidate from the current ops-data
 * snapshot and, when the company database is ready, runs a chain of early-return checks: stale
 * document link, driver availability, taxi vehicles, status, missing fields and legal acceptance.
 * It then stores the service locally, launches a background block, or parks a pending confirmation
 * or Canarias choice whose callbacks continue the flow. All feedback goes through the shared
 * message and error holders, and the form is kept in serviceSeed whenever a save is refused.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.DriverAvailability
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private fun onSaveService(
    company: CompanyAccess,
    scope: CoroutineScope,
    initialSession: SessionPayload,
    token: String,
    screen: MutableState<String>,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    api: DecaApiClient,
    saveState: MutableState<String?>,
    lastSavedTime: MutableState<Long>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String?>,
    reservationRetryKey: MutableIntState,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<String?>,
    revision: MutableState<Int>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    circuitDocumentJournal: CircuitDocumentJournal,
    documents: MutableState<List<String>>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>,
    pendingServiceConfirmation: MutableState<PendingServiceDecaConfirmation?>,
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>,
    service: PassengerService
) {
    // Vehicle tasks and school routes are edited on their own screens.
    if (service.isVehicleTask) {
        setScreen(screen, "vehicle_tasks")
        return
    }
    if (service.isSchoolRoute()) {
        setScreen(screen, "school_routes")
        return
    }
    // A new service has id 0 or less and takes the next free id from the ops data. For example,
    // service.id 0 yields nextId(), while service.id 42 keeps 42, and previous is then the stored
    // copy with that id.
    val assignedId = if (service.id > 0L) service.id else readOpsData(opsData).nextId()
    val previous = readOpsData(opsData).services.firstOrNull { it.id == assignedId }
    // Drivers are matched by membership id. When no entry matches, selectedDriver is null and the
    // typed name and tax id from the form are used instead.
    val selectedDriver = readDrivers(drivers).firstOrNull { it.membershipId == service.driverMembershipId }
    val selectedSecondaryDriver =
        readDrivers(drivers).firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
    // Text fields are cut to 180 characters for names and places and 30 for tax ids and plates.
    // Tax ids and plates are upper-cased with Locale.ROOT so the result does not depend on the
    // device language. decaDocumentId is not overridden here, so it comes from
    // assignAutomaticReference.
    val candidate = PassengerOpsStore.assignAutomaticReference(readOpsData(opsData), service).copy(
        id = assignedId,
        clientName = sanitizeDecaSingleLine(service.clientName, 180),
        clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(Locale.ROOT),
        origin = sanitizeDecaSingleLine(service.origin, 180),
        destination = sanitizeDecaSingleLine(service.destination, 180),
        vehiclePlate = sanitizeDecaSingleLine(service.vehiclePlate, 30).uppercase(Locale.ROOT),
        decaNeedsUpdate = service.decaNeedsUpdate || previous?.decaNeedsUpdate == true,
        driverName = sanitizeDecaSingleLine(selectedDriver?.driverName ?: service.driverName, 180),
        driverTaxId = sanitizeDecaSingleLine(selectedDriver?.dni ?: service.driverTaxId, 30).uppercase(Locale.ROOT),
        secondaryDriverName = if (service.teamDriving) {
            sanitizeDecaSingleLine(selectedSecondaryDriver?.driverName ?: service.secondaryDriverName, 180)
        } else {
            ""
        },
        secondaryDriverTaxId = if (service.teamDriving) {
            sanitizeDecaSingleLine(selectedSecondaryDriver?.dni ?: service.secondaryDriverTaxId, 30)
                .uppercase(Locale.ROOT)
        } else {
            ""
        }
    )
    // When the app is busy or the database is not yet ready for the selected company, every check
    // is skipped and control falls to the final message at the end, with the candidate kept in
    // serviceSeed.
    if (!readBusy(busy) &&
        readDatabaseReadyCompanyId(databaseReadyCompanyId) == readCompanyId(companyId)
    ) {
        // The candidate's linked document id differs from the one stored for the same service id,
        // so the form is out of date. The seed is cleared rather than kept, which forces the user
        // to reopen the service.
        if (previous != null && candidate.decaDocumentId != previous.decaDocumentId) {
            setServiceSeed(serviceSeed, null)
            showMessage(
                message,
                error,
                "La hoja asociada cambió. Abre de nuevo el servicio y comprueba su DeCA antes de guardar.",
                true)
            return
        }
        // Availability is checked against the profile of the chosen main driver. A non-null result
        // is shown as an error and the form is kept.
        val absenceError = DriverAvailability.assignmentError(
            readOpsData(opsData).driverProfiles.firstOrNull { it.membershipId == candidate.driverMembershipId },
            candidate
        )
        if (absenceError != null) {
            setServiceSeed(serviceSeed, candidate)
            showMessage(message, error, absenceError, true)
            return
        }
        if (candidate.teamDriving) {
            // The second driver is checked as if they were the main driver of the service.
            val secondAbsence = DriverAvailability.assignmentError(
                readOpsData(opsData).driverProfiles.firstOrNull {
                    it.membershipId == candidate.secondaryDriverMembershipId
                },
                candidate.copy(
                    driverMembershipId = candidate.secondaryDriverMembershipId,
                    driverName = candidate.secondaryDriverName
                )
            )
            if (secondAbsence != null) {
                setServiceSeed(serviceSeed, candidate)
                showMessage(message, error, "Segundo conductor: $secondAbsence", true)
                return
            }
        }
        // Only these three statuses need a DeCA. Any other status is stored locally without a
        // document.
        val decaRequired = candidate.status in setOf(
            PassengerServiceStatus.CONFIRMED,
            PassengerServiceStatus.IN_PROGRESS,
            PassengerServiceStatus.COMPLETED
        )
        // True only on the transition into CONFIRMED. A previous that is null or has any other
        // status counts as a transition, while saving an already confirmed service again does not.
        val shouldNotifyDriver = candidate.status == PassengerServiceStatus.CONFIRMED &&
            previous?.status != PassengerServiceStatus.CONFIRMED
        // A service is a taxi when its plate matches, ignoring case, a stored vehicle flagged
        // isTaxi. A blank plate is never a taxi.
        val taxiService = candidate.vehiclePlate.isNotBlank() &&
            readOpsData(opsData).vehicles.any {
                it.isTaxi && it.plate.equals(candidate.vehiclePlate, ignoreCase = true)
            }
        // The taxi branch runs before the status, missing-field and legal checks, so taxi services
        // are always stored locally without a DeCA.
        if (taxiService) {
            setOpsData(
                opsData,
                PassengerOpsStore.upsertService(company.companyId, readOpsData(opsData), candidate))
            showMessage(message, error, "Servicio de taxi guardado. No se genera un DeCA de autobús.")
            // The background block is launched only for a confirmed service with an assigned
            // driver, and only when it has just been confirmed or its driver changed. For example,
            // reassigning from driver 5 to driver 8 on a confirmed taxi triggers the launch.
            if (candidate.status == PassengerServiceStatus.CONFIRMED &&
                candidate.driverMembershipId > 0L &&
                (shouldNotifyDriver || previous?.driverMembershipId != candidate.driverMembershipId)
            ) {
                scope.launch(
                    block = notifyDriverBlock(
                        company,
                        snapshotConflict,
                        companyId,
                        showSnapshotConflictDialog,
                        lastSavedData,
                        opsData,
                        saveMutex,
                        api,
                        token,
                        saveState,
                        lastSavedTime,
                        databaseSaveWarningShown,
                        reservationView,
                        reservationRetryKey,
                        candidate,
                        message,
                        error
                    )
                )
            }
            return
        }
        // The message text depends on tripGroupId: services in a circuit (tripGroupId > 0) are
        // told the DeCA comes with the circuit confirmation.
        if (!decaRequired) {
            setOpsData(
                opsData,
                PassengerOpsStore.upsertService(company.companyId, readOpsData(opsData), candidate))
            showMessage(
                message,
                error,
                if (candidate.tripGroupId > 0L) {
                    "Servicio guardado correctamente. El DeCA se generará automáticamente al confirmar el circuito."
                } else {
                    "Servicio guardado correctamente. Al confirmarlo podrás elegir si generas el DeCA ahora o lo dejas pendiente."
                })
            return
        }
        // The missing fields are computed from the candidate together with the matched driver
        // records, which may be null. Their names are joined into one error and the form is kept.
        val missing = PassengerOpsStore.decaMissingFields(candidate, selectedDriver, selectedSecondaryDriver)
        if (missing.isNotEmpty()) {
            setServiceSeed(serviceSeed, candidate)
            showMessage(
                message,
                error,
                "No se puede dejar el servicio operativo. Falta completar: " + missing.joinToString(", ") + ".",
                true)
            return
        }
        // No DeCA work is attempted while the company has not accepted its current conditions.
        if (!company.legalOk) {
            setServiceSeed(serviceSeed, candidate)
            showMessage(
                message,
                error,
                "No se puede generar el DeCA hasta aceptar las condiciones vigentes de la empresa.",
                true)
            return
        }
        // The candidate's link wins over the stored one, and 0 means no document. For example,
        // candidate 0 and previous 57 give linkedId 57, so needsNewDeca is false.
        val linkedId = candidate.decaDocumentId.takeIf { it > 0L }
            ?: previous?.decaDocumentId?.takeIf { it > 0L }
            ?: 0L
        val needsNewDeca = linkedId <= 0L
        // A linked document is revised when either copy is flagged for update or when
        // PassengerOpsStore reports a DeCA-relevant change between previous and candidate.
        val needsRevision = linkedId > 0L && (
            candidate.decaNeedsUpdate ||
                previous?.decaNeedsUpdate == true ||
                PassengerOpsStore.decaRelevantChanged(previous, candidate)
            )
        // The service is linked and nothing relevant changed, so it is stored locally and the
        // existing document is kept. The linked block runs only on a fresh confirmation and
        // receives linkedId.
        if (!needsNewDeca && !needsRevision) {
            setOpsData(
                opsData,
                PassengerOpsStore.upsertService(company.companyId, readOpsData(opsData), candidate))
            showMessage(message, error, "Servicio guardado. El DeCA #$linkedId sigue vigente.")
            if (shouldNotifyDriver) {
                scope.launch(
                    block = notifyDriverLinkedBlock(
                        company,
                        snapshotConflict,
                        companyId,
                        showSnapshotConflictDialog,
                        lastSavedData,
                        opsData,
                        saveMutex,
                        api,
                        token,
                        saveState,
                        lastSavedTime,
                        databaseSaveWarningShown,
                        reservationView,
                        reservationRetryKey,
                        candidate,
                        linkedId,
                        message,
                        error
                    )
                )
            }
            return
        }
        // A modification reason is computed only for revisions. A new document is sent with an
        // empty reason.
        val modificationReason =
            if (needsRevision) PassengerOpsStore.decaModificationReason(previous, candidate) else ""
        // The driver id becomes null when it is 0 or less. The revised document id is linkedId
        // only when revising and 0 otherwise. The secondary driver id is sent only for team
        // driving with a positive id.
        val request = CreateDocumentRequest(
            company.companyId,
            candidate.driverMembershipId.takeIf { it > 0L },
            candidate.vehiclePlate.trim(),
            candidate.date.trim(),
            candidate.clientName.trim(),
            candidate.clientTaxId.trim(),
            candidate.origin.trim(),
            candidate.destination.trim(),
            candidate.serviceType,
            candidate.decaDetailText(),
            if (needsRevision) linkedId else 0L,
            modificationReason,
            candidate.teamDriving,
            candidate.secondaryDriverMembershipId.takeIf { candidate.teamDriving && it > 0L }
        )
        if (needsRevision) {
            // Revisions need a server-side stage flag. Without it nothing is sent and the form is
            // kept.
            if (!readOpsData(opsData).pcRevisionStageSupported) {
                setServiceSeed(serviceSeed, candidate)
                showMessage(
                    message,
                    error,
                    "El servidor necesita la actualización para rectificar servicios de forma segura. No se ha generado una hoja nueva.",
                    true)
                return
            }
            // The revision block is launched only when a stored copy exists and it is neither in
            // progress nor completed. A null previous, such as a link that came only from the
            // candidate, also ends in the refusal message below.
            if (previous != null &&
                previous.status !in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
            ) {
                scope.launch(
                    block = revisionSaveBlock(
                        candidate,
                        linkedId,
                        previous,
                        company,
                        shouldNotifyDriver,
                        busy,
                        api,
                        token,
                        opsData,
                        serviceSeed,
                        message,
                        error,
                        pendingDecaServiceId,
                        pendingCanariasService,
                        draft,
                        revision,
                        screen,
                        scope,
                        databaseReadyCompanyId,
                        companyId,
                        currentQuoteIdentity,
                        drivers,
                        lastSavedData,
                        circuitDocumentJournal,
                        saveMutex,
                        snapshotConflict,
                        showSnapshotConflictDialog,
                        saveState,
                        lastSavedTime,
                        databaseSaveWarningShown,
                        reservationView,
                        reservationRetryKey,
                        documents,
                        reloadKey,
                        documentOperationNeedsReview,
                        request
                    )
                )
                return
            }
            setServiceSeed(serviceSeed, candidate)
            showMessage(
                message,
                error,
                "Este circuito o servicio iniciado necesita una gestión específica. No se ha generado una hoja nueva.",
                true)
            return
        }
        // A new DeCA needs the revision stage and, for a service in a circuit, also the circuit
        // stage. For example, tripGroupId 12 with pcCircuitStageSupported false ends in the
        // update-the-server message below.
        if (readOpsData(opsData).pcRevisionStageSupported &&
            (candidate.tripGroupId <= 0L || readOpsData(opsData).pcCircuitStageSupported)
        ) {
            // IN_PROGRESS and COMPLETED also reach this point through decaRequired, but only a
            // CONFIRMED service may generate and link a new document here.
            if (candidate.status != PassengerServiceStatus.CONFIRMED) {
                setServiceSeed(serviceSeed, candidate)
                showMessage(
                    message,
                    error,
                    "Confirma primero el servicio para generar y vincular su DeCA.",
                    true)
                return
            }
            // generateDeca captures the candidate, the prepared request and every holder, so each
            // choice path below can start generation. It is called with null details when no
            // Canarias data is given.
            val generateDeca: (CanariasDetails?) -> Unit = { details ->
                generateDecaWithDetails(
                    candidate,
                    scope,
                    opsData,
                    company,
                    busy,
                    databaseReadyCompanyId,
                    companyId,
                    message,
                    error,
                    currentQuoteIdentity,
                    drivers,
                    lastSavedData,
                    circuitDocumentJournal,
                    api,
                    saveMutex,
                    snapshotConflict,
                    showSnapshotConflictDialog,
                    token,
                    saveState,
                    lastSavedTime,
                    databaseSaveWarningShown,
                    reservationView,
                    reservationRetryKey,
                    documents,
                    reloadKey,
                    documentOperationNeedsReview,
                    request,
                    shouldNotifyDriver,
                    serviceSeed,
                    details
                )
            }
            // serviceDecaSaveAction picks one of three paths from previous and candidate. Only
            // KEEP_PENDING saves right away. The other two only store a pending object for the UI.
            when (serviceDecaSaveAction(previous, candidate)) {
                ServiceDecaSaveAction.KEEP_PENDING -> saveServiceWithoutDeca(
                    initialSession,
                    token,
                    scope,
                    busy,
                    databaseReadyCompanyId,
                    companyId,
                    snapshotConflict,
                    serviceSeed,
                    message,
                    error,
                    saveMutex,
                    showSnapshotConflictDialog,
                    lastSavedData,
                    opsData,
                    api,
                    saveState,
                    lastSavedTime,
                    databaseSaveWarningShown,
                    reservationView,
                    reservationRetryKey,
                    currentQuoteIdentity,
                    documentOperationNeedsReview,
                    candidate
                )
                // The pending confirmation carries a copy of the current ops data and a triple of
                // company id, account id and token. Its callbacks generate without details, keep
                // the service pending, or generate with Canarias details.
                ServiceDecaSaveAction.ASK -> setPendingServiceConfirmation(
                    pendingServiceConfirmation,
                    PendingServiceDecaConfirmation(
                        candidate,
                        readOpsData(opsData),
                        Triple(readCompanyId(companyId), initialSession.account.id, token),
                        { generateDeca(null) },
                        {
                            keepServicePending(
                                candidate,
                                initialSession,
                                token,
                                scope,
                                busy,
                                databaseReadyCompanyId,
                                companyId,
                                snapshotConflict,
                                serviceSeed,
                                message,
                                error,
                                saveMutex,
                                showSnapshotConflictDialog,
                                lastSavedData,
                                opsData,
                                api,
                                saveState,
                                lastSavedTime,
                                databaseSaveWarningShown,
                                reservationView,
                                reservationRetryKey,
                                currentQuoteIdentity,
                                documentOperationNeedsReview
                            )
                        },
                        service,
                        { details -> generateDecaForCanarias(generateDeca, details) }
                    )
                )
                ServiceDecaSaveAction.EXISTING_FLOW -> {
                    // The quote identity and ops-data snapshot are taken when the choice is
                    // offered. Both callbacks receive them alongside the live holders.
                    val choiceIdentity = readCurrentQuoteIdentity(currentQuoteIdentity)
                    val choiceSnapshot = readOpsData(opsData)
                    setPendingCanariasChoice(
                        pendingCanariasChoice,
                        PendingCanariasChoice(
                            "Generar DeCA del servicio",
                            "Selecciona Canarias si el servicio se realiza allí.",
                            {
                                confirmCanariasChoice(
                                    choiceIdentity,
                                    choiceSnapshot,
                                    generateDeca,
                                    currentQuoteIdentity,
                                    opsData,
                                    message,
                                    error
                                )
                            },
                            {
                                // This callback passes the candidate together with the pending
                                // DeCA, draft, revision and screen holders.
                                generateDecaWithoutCanarias(
                                    choiceIdentity,
                                    choiceSnapshot,
                                    candidate,
                                    currentQuoteIdentity,
                                    opsData,
                                    message,
                                    error,
                                    pendingDecaServiceId,
                                    pendingCanariasService,
                                    draft,
                                    revision,
                                    screen
                                )
                            },
                            { cancelServiceDecaChoice(service, serviceSeed) }
                        )
                    )
                }
            }
            return
        }
        // The server lacks the stages needed to generate a DeCA safely, so the form is kept and
        // nothing is saved.
        setServiceSeed(serviceSeed, candidate)
        showMessage(
            message,
            error,
            "Actualiza el servidor para confirmar el servicio con su DeCA de forma segura.",
            true)
        return
    }
    // Reached only when the busy or database-readiness check failed, so the candidate is kept for
    // a later save.
    setServiceSeed(serviceSeed, candidate)
    showMessage(
        message,
        error,
        "Espera a que termine la actualización antes de guardar el servicio.",
        true)
}

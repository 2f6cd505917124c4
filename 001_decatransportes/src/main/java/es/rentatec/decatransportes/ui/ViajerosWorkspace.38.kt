/*
 * Confirms one circuit of passenger journeys and emits its DeCA documents in a fixed sequence. A
 * run of synchronous guard checks comes first, and each one exits early through the shared abort
 * helper. The surviving journeys are then normalised, busyState is raised, dbCompanyState is
 * zeroed, and a coroutine takes over. The coroutine saves the circuit, loads the server preview,
 * and follows one of three document paths: a single circuit document, one document per journey, or
 * legacy per-journey documents. It then re-reads the server to reconcile the result and notifies
 * drivers. Every suspension is followed by a comparison of currentQuoteIdentityState against the
 * identity captured before launch, and the finally block either requests a reload or flags a
 * snapshot conflict.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.ServiceDecaTextLimits
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Confirms every active journey of a single circuit: validates the selection, stores it and
 * emits or verifies its DeCA documents in the background, then notifies the affected drivers.
 */
private fun confirmCircuitServices(
    company: CompanyAccess,
    scope: CoroutineScope,
    creditRecoveryStateValue: MutableState<CreditRecoveryStatus?>,
    opsDataState: MutableState<PassengerOpsData>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    dbCompanyState: MutableLongState,
    companyIdState: MutableState<Long>,
    driversState: MutableState<List<DriverAccess>>,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    lastSavedOpsState: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    snapshotConflictState: MutableState<Boolean>,
    snapshotConflictVisibleState: MutableState<Boolean>,
    quoteAcceptanceInFlightState: MutableState<Boolean>,
    collaboratorTransferPausedState: MutableState<Boolean>,
    token: String,
    saveStateValue: MutableState<String>,
    lastSavedTimeState: MutableState<String>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<CircuitReservationView?>,
    reservationRetryKeyState: MutableIntState,
    documentsState: MutableState<List<DecaDocument>>,
    reloadKeyState: MutableIntState,
    documentOperationNeedsReviewState: MutableState<Boolean>,
    services: List<PassengerService>,
    restoreOnAbort: PassengerOpsData
) {
    // The credit recovery state is tested first. Each early exit below passes restoreOnAbort, the
    // ops-data, message and error states and a message to the abort helper, then returns before
    // busyState or dbCompanyState are touched.
    if (!creditRecoveryAllowsEmission(creditRecoveryStateValue.value)) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "Revisa la hoja pendiente antes de generar otro DeCa."
        )
        return
    }
    if (busyState.value || dbCompanyState.longValue != companyIdState.value) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "Espera a que termine la carga o el guardado."
        )
        return
    }
    // Only collaborator transfers and cancelled journeys are dropped. IN_PROGRESS and COMPLETED
    // journeys stay in the circuit so that their existing documents are counted later.
    val activeJourneys = services.filterNot { it.isTransferredToCollaborator || it.status == PassengerServiceStatus.CANCELLED }
    // The ordering by date, then start time, then id makes the choice of first journey
    // deterministic. For two journeys on the same date and time, the lower id comes first and
    // supplies circuitId.
    val selectedJourneys = activeJourneys.sortedWith(compareBy<PassengerService>({ it.date }, { it.startTime }, { it.id }))
    if (selectedJourneys.isEmpty()) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "El circuito no tiene trayectos activos para confirmar."
        )
        return
    }
    // The circuit id comes from the earliest journey. A value of zero or below means that journey
    // belongs to no circuit.
    val circuitId = selectedJourneys.first().tripGroupId
    if (circuitId <= 0L) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "Selecciona un único circuito completo."
        )
        return
    }
    // Every selected journey must share the first journey's group, so a mixed selection is
    // rejected with the same message as an ungrouped one.
    if (selectedJourneys.any { it.tripGroupId != circuitId }) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "Selecciona un único circuito completo."
        )
        return
    }
    // Text limits are checked on the unsanitised journeys against the current driver list. Only
    // the first error found is shown.
    val decaTextError = ServiceDecaTextLimits.firstError(selectedJourneys, driversState.value)
    if (decaTextError != null) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, decaTextError
        )
        return
    }
    // The identity is captured here, before any suspension. The later checks compare against it so
    // that results are never written into a company that became active in the meantime.
    val expectedQuoteIdentity = currentQuoteIdentityState.value
    val savedCircuitServices = selectedJourneys.map { service ->
        val primaryDriver = driversState.value.firstOrNull { it.membershipId == service.driverMembershipId }
        val secondaryDriver = driversState.value.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
        service.copy(
            status = when (service.status) {
                PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED, PassengerServiceStatus.CANCELLED -> service.status
                else -> PassengerServiceStatus.CONFIRMED
            },
            clientName = sanitizeDecaSingleLine(service.clientName, 180),
            clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(),
            origin = sanitizeDecaSingleLine(service.origin, 180),
            destination = sanitizeDecaSingleLine(service.destination, 180),
            vehiclePlate = sanitizeDecaSingleLine(service.vehiclePlate, 30).uppercase(),
            driverName = sanitizeDecaSingleLine(primaryDriver?.driverName ?: service.driverName, 180),
            driverTaxId = sanitizeDecaSingleLine(primaryDriver?.dni ?: service.driverTaxId, 30).uppercase(),
            secondaryDriverName = sanitizeDecaSingleLine(secondaryDriver?.driverName ?: service.secondaryDriverName, 180),
            secondaryDriverTaxId = sanitizeDecaSingleLine(secondaryDriver?.dni ?: service.secondaryDriverTaxId, 30).uppercase()
        )
    }
    // Assignment errors are checked against the normalised journeys. Only the first five are
    // shown, one per line.
    val assignmentErrors = viajerosWorkspaceCircuitAssignmentErrors(opsDataState, savedCircuitServices)
    if (assignmentErrors.isNotEmpty()) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort,
            opsDataState, messageState, errorState,
            "Circuito sin confirmar: ${assignmentErrors.take(5).joinToString(separator = "\n")}"
        )
        return
    }
    // Holds the earliest journey, in sorted order, that has missing DeCA fields, paired with the
    // field names. It is used only to add detail to the noneComplete message.
    val firstMissingData = savedCircuitServices.firstNotNullOfOrNull { service ->
        val driver = driversState.value.firstOrNull { it.membershipId == service.driverMembershipId }
        val teamDriver = driversState.value.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
        PassengerOpsStore.decaMissingFields(service, driver, teamDriver).takeIf { it.isNotEmpty() }?.let { service to it }
    }
    if (!company.legalOk) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "No se puede confirmar el circuito hasta aceptar las condiciones vigentes de la empresa."
        )
        return
    }
    // Aborts only when no journey at all is complete. For example, with three journeys of which
    // one is complete, the run continues, and the incomplete ones are handled per path later.
    val noneComplete = savedCircuitServices.none { service ->
        val driver = driversState.value.firstOrNull { it.membershipId == service.driverMembershipId }
        val teamDriver = driversState.value.firstOrNull { it.membershipId == service.secondaryDriverMembershipId }
        PassengerOpsStore.decaMissingFields(service, driver, teamDriver).isEmpty()
    }
    if (noneComplete) {
        // Appends the date of the earliest incomplete journey and its missing fields separated by
        // commas. The suffix is empty if none was found.
        val detail = firstMissingData?.let { (journey, fields) ->
            " En ${journey.date}: ${fields.joinToString(", ")}."
        }.orEmpty()
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "Ningún tramo está completo para confirmar. Completa horarios, recorrido, naturaleza, conductor y vehículo.$detail"
        )
        return
    }
    // The server must report support for circuit stages before any save or emission starts.
    if (!opsDataState.value.pcCircuitStageSupported) {
        viajerosWorkspaceConfirmCircuitServicesAbort(
            restoreOnAbort, opsDataState, messageState, errorState, "El servidor necesita una actualización para confirmar este circuito de forma segura."
        )
        return
    }
    // From here on the launched job owns busyState and dbCompanyState. The finally block always
    // clears busyState, but it restores dbCompanyState to the company id only on the failure
    // branch.
    busyState.value = true
    dbCompanyState.longValue = 0L
    scope.launch {
        // relevantDocumentsSaved counts journeys with a verified document and feeds the success
        // text. finished decides which finally branch runs, and clientNeedsReview adds a warning.
        var relevantDocumentsSaved = 0
        var finished = false
        var clientNeedsReview = false
        try {
            // The previous state comes from the last saved snapshot. With no snapshot every
            // previous is null, so no journey keeps CONFIRMED below and changedCommitted becomes
            // true.
            val previousById = (lastSavedOpsState.value?.services ?: emptyList()).associateBy { it.id }
            // A linked journey needs an update if it is already flagged or if decaRelevantChanged
            // reports a difference. Status stays CONFIRMED only when the journey was previously
            // CONFIRMED, is linked and needs no update; otherwise it is saved as PLANNED. For
            // example, decaDocumentId 42 with no change stays CONFIRMED, while decaDocumentId 0
            // becomes PLANNED.
            val updated = savedCircuitServices.map { service ->
                val previous = previousById[service.id]
                val needsUpdate = service.decaDocumentId > 0 && (service.decaNeedsUpdate || PassengerOpsStore.decaRelevantChanged(previous, service))
                if (service.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)) service
                else service.copy(
                    status = if (previous?.status == PassengerServiceStatus.CONFIRMED && service.decaDocumentId > 0 && !needsUpdate) PassengerServiceStatus.CONFIRMED else PassengerServiceStatus.PLANNED,
                    decaNeedsUpdate = needsUpdate
                )
            }
            // Drivers are only notified when some journey was not already committed with the same crew.
            val changedCommitted = updated.any { service ->
                val old = previousById[service.id]
                // This is true for a journey that is new, was not previously committed, or changed
                // its primary driver, team-driving flag or secondary driver. One such journey is
                // enough to notify every relay driver.
                !(old != null && old.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED) &&
                    old.driverMembershipId == service.driverMembershipId &&
                    old.teamDriving == service.teamDriving && old.secondaryDriverMembershipId == service.secondaryDriverMembershipId)
            }
            // A pending attempt recorded in the journal for this identity and circuit lets the run
            // resume. In that case validation, saving and the preview fetch are skipped, and the
            // stored preview is reused.
            val resumableCircuit = withContext(Dispatchers.IO) {
                circuitDocumentJournal.pendingFor(expectedQuoteIdentity, circuitId)
            }
            // A failed check throws an IllegalStateException. The generic catch turns it into the
            // error message, and because finished stays false the conflict branch in finally runs.
            check(expectedQuoteIdentity == currentQuoteIdentityState.value) { "La empresa activa cambió. Vuelve a abrir el circuito." }
            var circuitPreview: CircuitDocumentPreview? = resumableCircuit?.preview
            var fresh: PassengerOpsData? = null
            // The order on a fresh run is: validate on the server, upsert locally, persist the
            // snapshot, re-read the ops data, then fetch the preview. The preview is therefore
            // built from the journeys just saved.
            if (resumableCircuit == null) {
                withContext(Dispatchers.IO) {
                    api.validateCircuitServices(updated, expectedQuoteIdentity)
                }
                check(expectedQuoteIdentity == currentQuoteIdentityState.value) { "La empresa activa cambió." }
                // The upsert is keyed by the first element of the captured identity and writes the
                // adjusted statuses and flags into opsDataState before the snapshot is persisted.
                opsDataState.value = PassengerOpsStore.upsertServices(expectedQuoteIdentity.first, opsDataState.value, updated)
                viajerosWorkspacePersistSnapshot(
                    saveMutex, snapshotConflictState, companyIdState, snapshotConflictVisibleState, opsDataState,
                    quoteAcceptanceInFlightState, collaboratorTransferPausedState, api, token, saveStateValue,
                    lastSavedOpsState, lastSavedTimeState, databaseSaveWarningShownState, reservationViewState,
                    reservationRetryKeyState, opsDataState.value, expectedQuoteIdentity.first, true
                )
                fresh = withContext(Dispatchers.IO) {
                    api.fetchPassengerOps(expectedQuoteIdentity)
                }
                circuitPreview = withContext(Dispatchers.IO) {
                    api.fetchCircuitPreview(expectedQuoteIdentity, circuitId)
                }
            }
            check(expectedQuoteIdentity == currentQuoteIdentityState.value) { "La empresa activa cambió. Revisa el circuito en su empresa original." }
            // The preview is non-null on both routes: it comes either from the journal attempt or
            // from the fetch above.
            val preview = requireNotNull(circuitPreview)
            var commonDocumentId = 0L
            var pendingTrips = 0
            // expectedDocuments maps each journey id to the document verified for it.
            // expectedRequests keeps the request actually sent, so the saved journey can be
            // compared against it again after reconciliation.
            val expectedDocuments = mutableMapOf<Long, Long>()
            val expectedRequests = mutableMapOf<Long, CreateDocumentRequest>()
            // Only a fresh run can take the per-service or legacy path. A resumed journal attempt
            // always goes through the single-document branch.
            val perService = resumableCircuit == null && preview.documentMode == "per_service"
            // The legacy path applies when the preview has no current circuit document but still
            // lists per-journey document ids.
            val legacy = resumableCircuit == null && preview.current == null && preview.legacyDocumentIds.isNotEmpty()
            // Single-document branch: one document covers the whole circuit.
            if (!legacy && !perService) {
                if (resumableCircuit == null) {
                    // On a fresh run, the server's journey set must equal the local set exactly.
                    // Each journey must also match the re-read data on group, document link,
                    // update flag and status, and its mobile revision must be the one the preview
                    // lists.
                    check(preview.journeys.map { it.id }.toSet() == updated.map { it.id }.toSet()) {
                        "El circuito tiene otras jornadas en el servidor. Actualiza antes de generar su hoja."
                    }
                    updated.forEach { candidate ->
                        val current = requireNotNull(fresh).services.firstOrNull { it.id == candidate.id }
                            ?: error("Falta una jornada guardada.")
                        check(
                            current.tripGroupId == circuitId &&
                                current.decaDocumentId == candidate.decaDocumentId &&
                                current.decaNeedsUpdate == candidate.decaNeedsUpdate &&
                                current.status == candidate.status &&
                                preview.journeys.any { it.id == current.id && it.revision == current.mobileRevision }
                        ) { "Los datos del circuito cambiaron. Actualiza antes de continuar." }
                    }
                }
                // Flagged journeys contribute "date: reason" entries joined by "; ", and the
                // result is cut to 500 characters. When no journey is flagged, the string is blank
                // and the generic circuit reason is used.
                val changeReason = updated.filter { it.decaNeedsUpdate }.joinToString(separator = "; ") { journey ->
                    "${journey.date}: ${PassengerOpsStore.decaModificationReason(previousById[journey.id], journey)}"
                }.take(500).ifBlank { "Actualización del período, itinerario o equipo del circuito completo." }
                // The resumed attempt is reused unchanged. Otherwise a new one is built from the
                // preview and reason, and the journal's acknowledge runs it against the api on the
                // IO dispatcher.
                val attempt = resumableCircuit ?: PendingCircuitDocument.create(preview, changeReason)
                val acknowledged = withContext(Dispatchers.IO) {
                    circuitDocumentJournal.acknowledge(expectedQuoteIdentity, attempt, api)
                }
                check(expectedQuoteIdentity == currentQuoteIdentityState.value) {
                    "La empresa activa cambió; la hoja quedó guardada en su empresa original."
                }
                val document = acknowledged.document
                commonDocumentId = document.id
                // A client registration status of "review" or "invalid" adds the client warning to
                // the final message but does not fail the run.
                if (document.clientRegistrationStatus in setOf("review", "invalid")) clientNeedsReview = true
                // The new document is placed first. The document it replaces is marked as replaced
                // and no longer current, and any older copy with the same id is removed, so the
                // list never holds it twice.
                documentsState.value = listOf(document) + documentsState.value.map { old ->
                    if (old.id == document.replacesDocumentId) old.copy(replacedByDocumentId = document.id, isCurrent = false) else old
                }.filterNot { it.id == document.id }
                // In this branch the count is the number of journeys the acknowledgement reports.
                relevantDocumentsSaved = acknowledged.journeys.size
            } else {
                // Per-service and legacy paths: they share the same id-set check, then handle each
                // journey individually.
                check(preview.journeys.map { it.id }.toSet() == updated.map { it.id }.toSet()) {
                    "El circuito cambió. Actualiza sus tramos antes de confirmar."
                }
                for (candidate in updated) {
                    // fresh is set here because these paths run only when no journal attempt
                    // exists.
                    val current = requireNotNull(fresh).services.firstOrNull { it.id == candidate.id }
                        ?: error("La jornada ${candidate.reference} no aparece en el servidor.")
                    check(
                        current.tripGroupId == candidate.tripGroupId &&
                            current.decaDocumentId == candidate.decaDocumentId &&
                            current.decaNeedsUpdate == candidate.decaNeedsUpdate &&
                            current.status == candidate.status &&
                            current.mobileRevision.isNotBlank()
                    ) { "La jornada ${candidate.reference} cambió; revisa el circuito." }
                    // Journeys that have already started cannot be rectified. If one is flagged
                    // the run fails; otherwise its existing document is recorded and counted
                    // without a new request.
                    if (current.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)) {
                        check(!current.decaNeedsUpdate) {
                            "La jornada ${candidate.reference} ya se inició y no se puede rectificar desde aquí."
                        }
                        expectedDocuments[current.id] = current.decaDocumentId
                        relevantDocumentsSaved++
                        continue
                    }
                    // Missing fields are computed on the server copy and the current drivers, not
                    // on the local candidate.
                    val missing = PassengerOpsStore.decaMissingFields(
                        current,
                        driversState.value.firstOrNull { it.membershipId == current.driverMembershipId },
                        driversState.value.firstOrNull { it.membershipId == current.secondaryDriverMembershipId }
                    )
                    // In per-service mode an incomplete journey is skipped and counted as pending.
                    // In legacy mode it still goes through the permission check below.
                    if (perService && missing.isNotEmpty()) {
                        pendingTrips++
                        continue
                    }
                    val linkedId = current.decaDocumentId
                    // The preview decides whether this journey, its linked document and its
                    // revision may receive a document. Per-service and legacy mode use different
                    // rules.
                    check(
                        if (perService) preview.permitsServiceDocument(current.id, linkedId, current.mobileRevision)
                        else preview.permitsLegacyRevision(current.id, linkedId, current.mobileRevision)
                    ) { "Este circuito conserva hojas antiguas por jornada. No se generan hojas adicionales ni se fusionan automáticamente." }
                    // A rectification replaces an existing linked document that is flagged for
                    // update.
                    val rectification = linkedId > 0L && current.decaNeedsUpdate
                    // An unflagged linked document is reused, except in per-service mode for a
                    // journey whose status is not CONFIRMED. For example, a per-service PLANNED
                    // journey linked to 42 falls through and requests a document with
                    // replacesDocumentId 0.
                    if (!rectification && linkedId > 0L && !(perService && current.status != PassengerServiceStatus.CONFIRMED)) {
                        expectedDocuments[current.id] = linkedId
                        relevantDocumentsSaved++
                        continue
                    }
                    // The primary driver is sent only if its id is positive. The secondary driver
                    // is sent only when team driving with a positive id. The replaced id and
                    // modification reason are filled only for a rectification.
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
                        if (rectification) linkedId else 0L,
                        if (rectification) PassengerOpsStore.decaModificationReason(previousById[candidate.id], candidate) else "",
                        candidate.teamDriving,
                        candidate.secondaryDriverMembershipId.takeIf { candidate.teamDriving && it > 0L },
                        current.id,
                        current.mobileRevision
                    )
                    // The server copy must still match the request, with replacesDocumentId set to
                    // the linked id, before anything is emitted.
                    check(serviceFormMatchesRequest(current, request.copy(replacesDocumentId = linkedId), null)) {
                        "Los datos de ${candidate.reference} cambiaron; revisa el circuito."
                    }
                    check(expectedQuoteIdentity == currentQuoteIdentityState.value) { "La empresa activa cambió antes de emitir la hoja." }
                    // One document is created per journey in turn. A failure part-way leaves the
                    // earlier documents already emitted, and the failure message tells the user to
                    // check them.
                    val document = withContext(Dispatchers.IO) {
                        api.createDocument(expectedQuoteIdentity, request)
                    }
                    check(expectedQuoteIdentity == currentQuoteIdentityState.value) {
                        "La empresa activa cambió; comprueba la hoja en su empresa original."
                    }
                    // The returned document must be current, positive and issued to the journey's
                    // primary driver. A rectification must replace linkedId. Otherwise there must
                    // be no link, or the returned id must equal the existing link.
                    check(
                        document.id > 0L && document.isCurrent &&
                            document.companyMembershipId == current.driverMembershipId &&
                            (if (rectification) document.replacesDocumentId == linkedId else linkedId == 0L || document.id == linkedId)
                    ) { "No se pudo verificar el DeCA del tramo ${current.reference}. Actualiza antes de reintentar." }
                    expectedDocuments[current.id] = document.id
                    expectedRequests[current.id] = request
                    if (document.clientRegistrationStatus in setOf("review", "invalid")) clientNeedsReview = true
                    // Only a rectification marks the old linked document as replaced; the new
                    // document is placed first without duplicates.
                    documentsState.value = listOf(document) + documentsState.value.map { old ->
                        if (rectification && old.id == linkedId) old.copy(replacedByDocumentId = document.id, isCurrent = false) else old
                    }.filterNot { it.id == document.id }
                    relevantDocumentsSaved++
                }
            }
            // A final read of the server data is compared with what was emitted, so a success
            // message is shown only for links the server actually stored.
            val reconciled = withContext(Dispatchers.IO) {
                api.fetchPassengerOps(expectedQuoteIdentity)
            }
            check(expectedQuoteIdentity == currentQuoteIdentityState.value) { "La empresa activa cambió. Actualiza su circuito al regresar." }
            // Journeys are taken in preview order, and each one must exist in the reconciled data.
            val persistedJourneys = preview.journeys.map { stored ->
                reconciled.services.firstOrNull { it.id == stored.id }
                    ?: error("Falta una jornada guardada.")
            }
            // When a single circuit document was acknowledged, every stored journey must point to
            // it.
            check(commonDocumentId == 0L || persistedJourneys.all { it.decaDocumentId == commonDocumentId }) {
                "No se ha confirmado el enlace único del circuito."
            }
            // Per-service: each recorded document must be the stored link, without an update flag
            // and with a committed status. Each sent request is compared against the stored
            // journey once more.
            if (perService) {
                expectedDocuments.forEach { (id, documentId) ->
                    val saved = persistedJourneys.first { it.id == id }
                    check(
                        documentId > 0L && saved.decaDocumentId == documentId && !saved.decaNeedsUpdate &&
                            saved.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
                    ) { "No se pudo verificar la confirmación del tramo ${saved.reference}." }
                    expectedRequests[id]?.let { request ->
                        check(serviceFormMatchesRequest(saved, request.copy(replacesDocumentId = documentId), null)) {
                            "Los datos del tramo ${saved.reference} cambiaron. Actualiza antes de continuar."
                        }
                    }
                }
                // The pending count is recalculated from the server result, replacing the loop
                // counter. For example, four journeys with three recorded documents leave 1
                // pending.
                pendingTrips = persistedJourneys.count { !expectedDocuments.containsKey(it.id) }
            } else {
                // Single-document and legacy runs require every journey to be committed, linked
                // and not flagged for update.
                check(
                    persistedJourneys.all {
                        it.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED) &&
                            it.decaDocumentId > 0L && !it.decaNeedsUpdate
                    }
                ) { "Hay jornadas pendientes; revisa el circuito." }
            }
            // Only committed, linked journeys are sent to drivers, and each driver receives this
            // full list.
            val relayToNotify = persistedJourneys.filter { journey ->
                journey.decaDocumentId > 0L && !journey.decaNeedsUpdate &&
                    journey.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
            }
            val identityWarnings = mutableListOf<String>()
            if (clientNeedsReview) identityWarnings += "Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente."
            if (changedCommitted) {
                // Driver ids from all listed journeys are deduplicated, so each driver is notified
                // once. A false result or a failure only adds a warning, but cancellation is
                // rethrown.
                relayToNotify.flatMap { CircuitRelayPlanning.driverIds(it) }.distinct().forEach { relayDriverId ->
                    runCatching {
                        withContext(Dispatchers.IO) {
                            api.notifyDriver(token, company, relayToNotify, relayDriverId)
                        }
                    }.onSuccess { notified ->
                        if (!notified) {
                            identityWarnings += "El conductor #$relayDriverId no tiene un dispositivo con notificaciones activo."
                        }
                    }.onFailure { failure ->
                        if (failure is CancellationException) throw failure
                        identityWarnings += "No se pudo avisar al conductor #$relayDriverId: ${failure.message ?: "error de conexión"}."
                    }
                }
            }
            // A single circuit document takes precedence in the wording. Otherwise per-service
            // mode reports confirmed and pending journeys, and legacy mode reports kept documents.
            val success = when {
                commonDocumentId > 0L -> "Circuito confirmado y guardado con un único DeCA #$commonDocumentId, del ${preview.periodStart} al ${preview.periodEnd}, incluidos los días sin jornada."
                perService -> "$relevantDocumentsSaved tramos confirmados con su DeCA. Cada conductor recibe solo sus tramos." +
                    if (pendingTrips > 0) " Quedan $pendingTrips tramos pendientes de completar y confirmar." else ""
                else -> "Circuito histórico actualizado. Se conservan sus $relevantDocumentsSaved hojas por jornada."
            }
            // finished is set only after every check and notification has passed, so any earlier
            // throw leads to the conflict branch.
            finished = true
            reservationRetryKeyState.intValue += 1
            // Warnings are appended to the success text, and their presence alone marks the
            // message as an error.
            viajerosWorkspaceShowMessage(
                messageState,
                errorState,
                if (identityWarnings.isEmpty()) success else "$success ${identityWarnings.joinToString(" ")}",
                identityWarnings.isNotEmpty()
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than reported. The finally block still runs with
            // finished false and flags a conflict.
            throw error
        } catch (error: Exception) {
            // Any other failure, including failed checks, is shown with its message, or with a
            // connection-error text when the message is null.
            val message = error.message ?: "error de conexión"
            viajerosWorkspaceShowMessage(
                messageState,
                errorState,
                "No se pudo comprobar la confirmación completa. Actualiza el circuito y comprueba los documentos ya vinculados antes de reintentar; las hojas anteriores se conservan. $message",
                true
            )
        } finally {
            // On success only the reload key changes, and dbCompanyState is left at zero here.
            if (finished) {
                reloadKeyState.intValue += 1
            } else {
                // The circuit state is uncertain: force a review against the server before further saves.
                snapshotConflictState.value = true
                documentOperationNeedsReviewState.value = true
                dbCompanyState.longValue = company.companyId
                saveStateValue.value = "error"
                snapshotConflictVisibleState.value = true
            }
            // busyState is cleared on every outcome, including cancellation.
            busyState.value = false
        }
    }
}

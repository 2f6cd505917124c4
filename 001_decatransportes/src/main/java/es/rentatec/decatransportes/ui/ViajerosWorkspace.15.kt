/*
 * Validates, normalizes and saves a circuit of passenger services edited on a Compose screen,
 * sharing the editor's state through the many mutable holders it is passed. saveCircuitChanges
 * requires an idle editor whose loaded data belongs to the current company. It checks text limits
 * and access, rewrites each service into a sanitized form, and merges the result into opsData. It
 * then hands off to the confirmation flow, launches a background staged save when a generated
 * document's relevant fields changed, or only reports the updated draft. stagedCircuitSave builds
 * that background block: it checks the quote identity captured at launch, saves under saveMutex,
 * and applies results only while that identity is still current. Its finallyBlock undoes the busy
 * flag and the cleared ready company id that the launcher set.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.ApiException
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.ServiceDecaTextLimits
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.CircuitOperationalSnapshot
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Checks, normalizes and stores the circuit services, then either asks for confirmation,
// saves the staged document changes in the background or just reports the updated draft.
private fun saveCircuitChanges(
    company: CompanyAccess,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    message: MutableState<String>,
    error: MutableState<String>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    snapshotConflict: MutableState<Any?>,
    creditRecoveryStatus: MutableState<Any?>,
    lastSavedData: MutableState<PassengerOpsData?>,
    circuitDocumentJournal: CircuitDocumentJournal,
    api: DecaApiClient,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Any?>,
    collaboratorTransferPaused: MutableState<Any?>,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<PassengerReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<Any?>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>,
    circuitSeed: MutableState<String>,
    screen: MutableState<String>,
    pendingCanariasChoice: MutableState<PassengerService?>,
    services: List<PassengerService>,
    confirmRequested: Boolean,
) {
    // The check throws IllegalStateException with this text when a load or save is running, or the
    // loaded data belongs to another company. During a staged save the ready company id is set to
    // 0 at launch, so a second save attempt fails here until finallyBlock restores it.
    check(!readBusy(busy) && readDatabaseReadyCompanyId(databaseReadyCompanyId) == readCompanyId(companyId)) {
        "Espera a que termine la carga o el guardado. Tus cambios siguen en la ficha."
    }
    // An empty edit list returns without writing state, validating or showing any message.
    if (services.isEmpty()) return

    // Limits are checked only on services that are new or whose stored copy is still editable,
    // since locked ones are replaced by their stored copy below. The second branch runs only when
    // a stored match with a positive id exists, so its lookup finds that match. The first limit
    // error is thrown as IllegalStateException.
    ServiceDecaTextLimits.firstError(
        services.filter { editable -> readOpsData(opsData).services.none { it.id == editable.id && editable.id > 0L } || CircuitRelayPlanning.editable(readOpsData(opsData).services.firstOrNull { it.id == editable.id && editable.id > 0L }!!) },
        readDrivers(drivers)
    )?.let { throw IllegalStateException(it) }

    val statusesWithOperationalTexts = setOf(
        PassengerServiceStatus.CONFIRMED,
        PassengerServiceStatus.IN_PROGRESS,
        PassengerServiceStatus.COMPLETED
    )
    // Edited services match stored ones only by a positive id, so an edit with id 0 or below is
    // always treated as new.
    val normalizedServices = services.map { service ->
        val stored = readOpsData(opsData).services.firstOrNull { it.id == service.id && service.id > 0L }
        // A stored service that CircuitRelayPlanning reports as not editable is kept exactly as
        // stored, and the incoming edits to it are dropped.
        if (stored != null && !CircuitRelayPlanning.editable(stored)) return@map stored
        val prepared = service
        val driver = readDrivers(drivers).find { it.membershipId == prepared.driverMembershipId }
        // A relevant change is only tracked for stored services that already have a DECA document
        // id greater than 0.
        val decaRelevantChanged =
            stored != null && stored.decaDocumentId > 0L && PassengerOpsStore.decaRelevantChanged(
                stored,
                prepared
            )
        // Any relevant document change forces PLANNED. Without one, a new service sent as
        // CONFIRMED also becomes PLANNED, because the null stored status is outside the set. A
        // stored PLANNED service moved to COMPLETED becomes PLANNED. A stored CONFIRMED service
        // moved to COMPLETED keeps COMPLETED.
        val status =
            if (!decaRelevantChanged && (prepared.status !in statusesWithOperationalTexts || stored?.status in statusesWithOperationalTexts)) prepared.status else PassengerServiceStatus.PLANNED
        // Free-text fields are cut to 180 characters, and tax ids and the plate to 30 and
        // uppercased. Driver name and tax id come from the driver list when the membership id
        // matches, otherwise from the typed values. A new service gets id 0 and no document.
        // decaNeedsUpdate stays set once the stored copy has it, and is always false for new
        // services.
        prepared.copy(
            id = stored?.id ?: 0L,
            status = status,
            clientName = prepared.clientName.sanitizeDecaSingleLine(180),
            clientTaxId = prepared.clientTaxId.sanitizeDecaSingleLine(30).uppercase(),
            origin = prepared.origin.sanitizeDecaSingleLine(180),
            destination = prepared.destination.sanitizeDecaSingleLine(180),
            vehiclePlate = prepared.vehiclePlate.sanitizeDecaSingleLine(30).uppercase(),
            driverName = (driver?.driverName ?: prepared.driverName).sanitizeDecaSingleLine(180),
            driverTaxId = (driver?.dni ?: prepared.driverTaxId).sanitizeDecaSingleLine(30).uppercase(),
            secondaryDriverName = readDrivers(drivers).firstOrNull { it.membershipId == prepared.secondaryDriverMembershipId }
                ?.driverName
                ?.sanitizeDecaSingleLine(180)
                ?: prepared.secondaryDriverName.sanitizeDecaSingleLine(180),
            secondaryDriverTaxId = readDrivers(drivers).firstOrNull { it.membershipId == prepared.secondaryDriverMembershipId }
                ?.dni
                ?.sanitizeDecaSingleLine(30)
                ?.uppercase()
                ?: prepared.secondaryDriverTaxId.sanitizeDecaSingleLine(30).uppercase(),
            decaDocumentId = stored?.decaDocumentId ?: 0L,
            decaNeedsUpdate = stored != null && (decaRelevantChanged || prepared.decaNeedsUpdate || stored.decaNeedsUpdate),
            decaGeneratedAt = stored?.decaGeneratedAt.orEmpty()
        )
    }
    // Only services that CircuitRelayPlanning does not allow as a plain draft and that differ from
    // their stored copy by id go to the assignment check.
    val changedServices = normalizedServices.filter { service ->
        !CircuitRelayPlanning.saveDraftAllowed(service) &&
            readOpsData(opsData).services.firstOrNull { it.id == service.id } != service
    }
    val accessErrors = circuitAssignmentErrors(opsData, changedServices)
    // require throws IllegalArgumentException listing at most the first five assignment errors,
    // one per line.
    require(accessErrors.isEmpty()) { "Circuito sin guardar: ${accessErrors.take(5).joinToString("\n")}" }
    // The data before the merge is kept so the confirmation flow can compare against it.
    val before = readOpsData(opsData)
    // This compares against the pre-merge data. A generated document with a relevant change needs
    // the staged path.
    val changedDecaDocument = normalizedServices.any { service ->
        val previous = before.services.firstOrNull { it.id == service.id }
        previous != null && previous.decaDocumentId > 0L && PassengerOpsStore.decaRelevantChanged(
            previous,
            service
        )
    }
    // Because && binds tighter than ||, this passes when no document changed, or when the data
    // reports both stage kinds as supported.
    check(!changedDecaDocument || readOpsData(opsData).pcCircuitStageSupported && readOpsData(opsData).pcRevisionStageSupported) {
        "Actualiza el servidor para guardar la preparación de los cambios documentales sin confirmarlos. Tus cambios siguen en la ficha."
    }
    // The merged data is written to state before branching, so every branch, including the plain
    // message, leaves the normalized services in opsData.
    writeOpsData(
        opsData, PassengerOpsStore.upsertServices(company.companyId, readOpsData(opsData), normalizedServices)
    )

    if (confirmRequested) {
        requestCircuitConfirmation(
            message,
            error,
            opsData,
            currentQuoteIdentity,
            busy,
            snapshotConflict,
            company,
            scope,
            creditRecoveryStatus,
            databaseReadyCompanyId,
            companyId,
            drivers,
            lastSavedData,
            circuitDocumentJournal,
            api,
            saveMutex,
            showSnapshotConflictDialog,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            documents,
            reloadKey,
            documentOperationNeedsReview,
            circuitSeed,
            screen,
            pendingCanariasChoice,
            savedCircuitServices(opsData, services),
            before
        )
    } else if (changedDecaDocument) {
        // The identity is captured before launch so that the background block can drop its writes
        // if another operation is opened meanwhile.
        val requestIdentity = readCurrentQuoteIdentity(currentQuoteIdentity)
        val stagedData = readOpsData(opsData)
        // Setting busy and clearing the ready company id makes the check at the top of this
        // function fail for new saves until finallyBlock resets both.
        writeBusy(busy, true)
        writeDatabaseReadyCompanyId(databaseReadyCompanyId, 0L)
        writeSaveState(saveState, "loading")
        scope.launch(
            block = stagedCircuitSave(
                requestIdentity = requestIdentity,
                savedData = stagedData,
                readCurrentQuoteIdentity = { readCurrentQuoteIdentity(currentQuoteIdentity) },
                mutex = saveMutex,
                snapshotConflict = snapshotConflict,
                readOpsData = { readOpsData(opsData) },
                writeOpsData = { writeOpsData(opsData, it) },
                quoteMutation = quoteAcceptanceInFlight,
                collaboratorMutation = collaboratorTransferPaused,
                api = api,
                token = token,
                writeSaveState = { writeSaveState(saveState, it) },
                writeLastSaved = { lastSavedData.writeValue(it) },
                writeLastSavedTime = { lastSavedTime.writeValue(it) },
                writeSaveWarningShown = { databaseSaveWarningShown.writeValue(it) },
                writeExactReservation = { reservationView.writeValue(it) },
                writeReservationRetryKey = { reservationRetryKey.writeValue(it) },
                message = { showMessage(message, error, it) },
                error = { error.value = it.orEmpty() },
                uncertainMessage = "Quizá se guardó. Recarga sin salir de la ficha para comprobarlo.",
                conflictMessage = "Otra persona cambió este circuito. Recarga sin salir de la ficha para revisarlo.",
                readOperationNeedsReview = { documentOperationNeedsReview.writeValue(it == true) },
                finallyBlock = {
                    writeDatabaseReadyCompanyId(databaseReadyCompanyId, readCompanyId(companyId))
                    writeBusy(busy, false)
                }
            )
        )
    } else {
        // No server call is made on this path. The merged data exists only in the local opsData
        // state.
        showMessage(
            message,
            error,
            "Preparación del circuito actualizada. Puedes seguir completándola y elegir Confirmado cuando esté lista."
        )
    }
}

// Background save of a staged circuit snapshot; always releases the editor when it ends.
private fun stagedCircuitSave(
    requestIdentity: Triple<Long, Long?, String>,
    savedData: PassengerOpsData,
    readCurrentQuoteIdentity: () -> Triple<Long, Long?, String>,
    mutex: Mutex,
    snapshotConflict: MutableState<Any?>,
    readOpsData: () -> PassengerOpsData,
    writeOpsData: (PassengerOpsData) -> Unit,
    quoteMutation: MutableState<Any?>,
    collaboratorMutation: MutableState<Any?>,
    api: DecaApiClient,
    token: String,
    writeSaveState: (String) -> Unit,
    writeLastSaved: (Any?) -> Unit,
    writeLastSavedTime: (Any?) -> Unit,
    writeSaveWarningShown: (Any?) -> Unit,
    writeExactReservation: (Any?) -> Unit,
    writeReservationRetryKey: (Any?) -> Unit,
    message: (String) -> Unit,
    error: (String?) -> Unit,
    uncertainMessage: String,
    conflictMessage: String,
    readOperationNeedsReview: (Any?) -> Unit,
    finallyBlock: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    val transferInFlight = !readCollaboratorMutationRequestAllowed(collaboratorMutation)
    if (!CircuitRelayPlanning.requestAllowed(transferInFlight, readCurrentQuoteIdentity() == requestIdentity)) {
        // This path runs when a collaborator transfer is in flight or the quote identity has
        // changed since launch. Nothing is sent to the server.
        try {
        writeOperationReviewIfActive(
            readCurrentQuoteIdentity,
            requestIdentity,
            readOperationNeedsReview
        )
        val reviewMessage =
            "Se ha abierto otra operación. Revisa los datos actuales antes de continuar."
        // The conflict review decision compares the snapshot captured at launch with the current
        // data.
        val editorReview = CircuitRelayPlanning.informationChangeRequiresConflictReview(
            transferInFlight,
            readEditorReviewIntent(readCurrentQuoteIdentity, requestIdentity),
            savedData,
            readOpsData()
        )
        handleInformationChangeForEditor(
            readCurrentQuoteIdentity,
            requestIdentity,
            message,
            error,
            reviewMessage,
            editorReview,
            snapshotConflict,
            readOperationNeedsReview,
            "",
            "Recarga sin salir de la ficha para comprobar qué se guardó."
        )
        } finally {
            // finallyBlock runs even if the review handling throws, so the editor is always
            // released.
            finallyBlock()
        }
    } else {
        try {
            // The mutex serializes saves. The identity is checked again inside the lock because it
            // may have changed while waiting, and the transfer flag is passed as false here.
            mutex.withLock {
                if (!CircuitRelayPlanning.requestAllowed(
                        false,
                        readCurrentQuoteIdentity() == requestIdentity
                    )
                ) {
                    writeOperationReviewIfActive(
                        readCurrentQuoteIdentity,
                        requestIdentity,
                        readOperationNeedsReview
                    )
                    val messageText =
                        "Se ha abierto otra operación. Revisa los datos actuales antes de continuar."
                    // Unlike the path before the lock, conflict review is always requested here.
                    handleInformationChangeForEditor(
                        readCurrentQuoteIdentity,
                        requestIdentity,
                        message,
                        error,
                        messageText,
                        true,
                        snapshotConflict,
                        readOperationNeedsReview,
                        "",
                        "Recarga sin salir de la ficha para comprobar qué se guardó."
                    )
                } else {
                    writeSaveState("loading")
                    try {
                        // The basis fingerprint covers the current data. The fingerprint of the
                        // launch snapshot is read through readSavedDataTransmission together with
                        // the captured identity.
                        val basis = CircuitOperationalSnapshot.fingerprint(readOpsData())
                        val savedTransmission =
                            readSavedDataTransmission(readCurrentQuoteIdentity, requestIdentity) {
                                CircuitOperationalSnapshot.fingerprint(savedData)
                            }
                        // The request sends the current opsData, not the launch snapshot, together
                        // with both fingerprints.
                        val response = api.saveCircuitWithRecord(
                            token,
                            readOpsData(),
                            referenceBasisFingerprint = basis,
                            savedData = savedTransmission
                        )
                        // The response is applied through identity-aware helpers and cast to
                        // PassengerOpsData, with the Canarias notice flags set, before it replaces
                        // opsData.
                        writeSavedAndOpsData(
                            readCurrentQuoteIdentity,
                            requestIdentity,
                            {
                                writeLastSaved(response)
                                writeLastSavedTime(Instant.now())
                                writeSaveState("editing")
                                writeSaveWarningShown(false)
                            },
                            { writeOpsData((it as PassengerOpsData).withCanariasPendingNoticeFlags()) },
                            response
                        )
                        // The exact reservation from the response is stored and the retry key
                        // reset to 0, again only for the captured identity.
                        writeSaveLifecycleIfActive(
                            readCurrentQuoteIdentity,
                            requestIdentity,
                            { writeExactReservation(it) },
                            { writeReservationRetryKey(0) },
                            exactReservationFromResponse(response)
                        )
                        message(
                            "Cambios del circuito guardados pendientes de relevo. Puedes editar el documento previo y confirmar cuando quede listo."
                        )
                    } catch (apiException: ApiException) {
                        // Whether the failure resolves the editor and whether it needs exact
                        // reconciliation are both derived from the response being uncertain and
                        // from the HTTP status.
                        writeSaveFailureLifecycleIfActive(
                            CircuitRelayPlanning.failureResolvesEditor(
                                apiException.isResponseUncertain
                            ),
                            CircuitRelayPlanning.failureNeedsExactReconciliation(
                                apiException.isResponseUncertain,
                                apiException.status
                            ),
                            readCurrentQuoteIdentity,
                            requestIdentity,
                            { writeSaveState(it) },
                            {
                                writeExactReservation(it)
                                // The retry key after a failure is derived from the reservation
                                // extracted from the exception.
                                writeReservationRetryKey(
                                    CircuitRelayPlanning.retryKeyAfterPostedFailure(
                                        it
                                    )
                                )
                            },
                            exactReservationFromException(apiException),
                            errorState = "error",
                            uncertainState = "uncertain",
                            conflictState = "conflict"
                        )
                        // This receives the uncertainty flag and two actions: one stores the
                        // conflict snapshot from the exception, the other builds a user message.
                        writeReviewSnapshotOrError(
                            readCurrentQuoteIdentity,
                            requestIdentity,
                            apiException.isResponseUncertain,
                            { snapshotConflict.writeValue(apiException.conflictSnapshot) },
                            {
                                // The order matters: a movement receipt wins, then 409, then any
                                // 5xx or uncertain response. For example, a 503 yields
                                // uncertainMessage, and a 409 carrying a receipt shows the
                                // receipt's message.
                                val text = when {
                                    apiException.movementReceipt != null -> apiException.movementReceipt!!.userMessage(
                                        "Cambios del circuito guardados pendientes de relevo. Puedes editar el documento previo y confirmar cuando quede listo."
                                    )

                                    apiException.status == 409 -> conflictMessage
                                    apiException.status in (500..599) || apiException.isResponseUncertain -> uncertainMessage
                                    else -> apiException.message.orEmpty()
                                }
                                message(text)
                                // A 409 stores a new non-null marker in snapshotConflict, and any
                                // other status clears it to null.
                                if (apiException.status == 409) {
                                    snapshotConflict.writeValue(Any())
                                } else snapshotConflict.writeValue(null)
                            },
                            readOperationNeedsReview,
                            error,
                            conflictMessage
                        )
                    }
                }
            }
        } finally {
            // This always restores the ready company id to the current company and clears busy,
            // whatever the outcome inside the lock.
            finallyBlock()
        }
    }
}

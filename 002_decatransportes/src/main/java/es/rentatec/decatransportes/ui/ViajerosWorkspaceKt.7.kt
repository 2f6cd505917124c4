/*
 * Confirms a multi-journey circuit in two phases. First, synchronous guards reject a bad request
 * through abort. Then a coroutine on scope saves the prepared journeys and obtains either one
 * shared circuit sheet or per-journey legacy sheets. It rereads the server to check that every
 * journey is confirmed and linked, and finally notifies drivers. Shared UI state (busy,
 * databaseReadyCompanyId, opsData, documents, reload and retry keys) changes before launch and is
 * settled in finally. After each suspension the captured company identity is checked again, and a
 * pending attempt can be picked up later through loadResumedCircuitDocument.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirms a whole circuit: validates its journeys, saves them, issues or reuses its DeCA sheet
// and notifies the assigned drivers in a background coroutine.
fun confirmCircuitServices(
    services: List<PassengerService>,
    restoreOnAbort: PassengerOpsData,
) {
    // Refuses while another operation runs or while the data is not marked ready for this company.
    // databaseReadyCompanyId is zeroed at launch, so a second tap during the coroutine also stops
    // here.
    if (busy || databaseReadyCompanyId != companyId) {
        abort("Espera a que termine la carga o el guardado.")
        return
    }
    // Cancelled stages are dropped and the rest are ordered by date, start time, then id. This
    // order decides which stage is first below and which missing-field error is reported.
    val activeCircuit = services
        .filter { it.status != PassengerServiceStatus.CANCELLED }
        .sortedWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.id })
    if (activeCircuit.isEmpty()) {
        abort("El circuito no tiene trayectos activos para confirmar.")
        return
    }
    // Every active stage must share one positive trip group id. For example, groups 7, 7 and 9, or
    // any stage with group 0, are rejected as not being a single circuit.
    val groupId = activeCircuit.first().tripGroupId
    if (groupId <= 0L || activeCircuit.any { it.tripGroupId != groupId }) {
        abort("Selecciona un \u00fanico circuito completo.")
        return
    }
    // Captured once and compared with currentQuoteIdentity after each suspension. Its elements are
    // the arguments passed to every API call and store update below.
    val immutableQuote = currentQuoteIdentity
    // Stages already in progress, completed or cancelled keep their status, and every other stage
    // becomes CONFIRMED. Text fields go through sanitizeDecaSingleLine with a cap of 180 or 30,
    // and tax ids and plates are uppercased.
    val preparedServices = activeCircuit.map { stage ->
        val driver = drivers.firstOrNull { it.membershipId == stage.driverMembershipId }
        stage.copy(
            status = when (stage.status) {
                PassengerServiceStatus.IN_PROGRESS,
                PassengerServiceStatus.COMPLETED,
                PassengerServiceStatus.CANCELLED -> stage.status
                else -> PassengerServiceStatus.CONFIRMED
            },
            clientName = stage.clientName.sanitizeDecaSingleLine(180),
            clientTaxId = stage.clientTaxId.sanitizeDecaSingleLine(30).uppercase(),
            origin = stage.origin.sanitizeDecaSingleLine(180),
            destination = stage.destination.sanitizeDecaSingleLine(180),
            vehiclePlate = stage.vehiclePlate.sanitizeDecaSingleLine(30).uppercase(),
            driverName = (driver?.driverName ?: stage.driverName).sanitizeDecaSingleLine(180),
            driverTaxId = (driver?.dni ?: stage.driverTaxId).sanitizeDecaSingleLine(30).uppercase(),
            secondaryDriverName = (drivers.firstOrNull {
                it.membershipId == stage.secondaryDriverMembershipId
            }?.driverName ?: stage.secondaryDriverName).sanitizeDecaSingleLine(180),
            secondaryDriverTaxId = (drivers.firstOrNull {
                it.membershipId == stage.secondaryDriverMembershipId
            }?.dni ?: stage.secondaryDriverTaxId).sanitizeDecaSingleLine(30).uppercase(),
        )
    }
    // Only the first five conflict messages are shown, one per line.
    val absenceConflicts = circuitAssignmentErrors(preparedServices)
    if (absenceConflicts.isNotEmpty()) {
        abort("Circuito sin confirmar: " + absenceConflicts.take(5).joinToString("\n"))
        return
    }
    // Finds the earliest stage, in the order above, whose sheet fields are incomplete. Only that
    // stage is reported to the user.
    val firstMissing = preparedServices.firstNotNullOfOrNull { stage ->
        val driver = drivers.firstOrNull { it.membershipId == stage.driverMembershipId }
        val helper = drivers.firstOrNull { it.membershipId == stage.secondaryDriverMembershipId }
        val missing = PassengerOpsStore.decaMissingFields(stage, driver, helper)
        if (missing.isEmpty()) null else stage to missing
    }
    // The terms check runs after the missing-field scan but before its result is shown, so a
    // company without accepted terms sees this message first.
    if (!company.legalOk) {
        abort("No se puede confirmar el circuito hasta aceptar las condiciones vigentes de la empresa.")
        return
    }
    if (firstMissing != null) {
        val (stage, missing) = firstMissing
        abort(
            "No se puede confirmar el circuito. En ${stage.date} (${stage.origin} \u2192 ${stage.destination}) " +
                "falta: ${missing.joinToString(", ")}."
        )
        return
    }
    // Server capability flag. Without it nothing is validated, saved or issued.
    if (!opsData.pcCircuitStageSupported) {
        abort("El servidor necesita una actualizaci\u00f3n para confirmar este circuito de forma segura.")
        return
    }

    // Set synchronously before launch so the guard at the top rejects re-entry. The finally block
    // clears busy, and on failure restores databaseReadyCompanyId.
    busy = true
    databaseReadyCompanyId = 0L
    scope.launch {
        // Outcome flags read by the finally block and by the final messages.
        var localFailure: String? = null
        var confirmed = false
        var clientReviewNeeded = false
        var recordedPeople = 0
        try {
            val baseline = lastSavedData
            // A null baseline gives an empty map, so every stage then counts as new.
            val originalById = baseline?.services.orEmpty().associateBy { it.id }
            // needsUpdate is true only for a stage already linked to a sheet that was flagged or
            // whose relevant data changed according to decaRelevantChanged. A stage that is not
            // started stays CONFIRMED only if it was confirmed, linked and unchanged; otherwise it
            // is saved as PLANNED. For example, a confirmed stage linked to sheet 12 with a
            // relevant change becomes PLANNED with decaNeedsUpdate true. The final reread must
            // later show it confirmed again.
            val targets = preparedServices.map { updated ->
                val original = originalById[updated.id]
                val needsUpdate = updated.decaDocumentId > 0L && (
                    updated.decaNeedsUpdate || PassengerOpsStore.decaRelevantChanged(original, updated)
                )
                if (updated.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)) {
                    updated
                } else {
                    updated.copy(
                        status = if (
                            original?.status == PassengerServiceStatus.CONFIRMED &&
                            updated.decaDocumentId > 0L &&
                            !needsUpdate
                        ) {
                            PassengerServiceStatus.CONFIRMED
                        } else {
                            PassengerServiceStatus.PLANNED
                        },
                        decaNeedsUpdate = needsUpdate,
                    )
                }
            }
            // Drivers are only notified when a journey is new, was not confirmed yet or changed driver.
            val driversChanged = targets.any { updated ->
                val original = originalById[updated.id]
                // For example, a stage moved from driver 4 to driver 5, or one that was previously
                // PLANNED, sets this flag. One such stage is enough for every distinct driver in
                // the circuit to be notified.
                original == null ||
                    original.status !in setOf(
                        PassengerServiceStatus.CONFIRMED,
                        PassengerServiceStatus.IN_PROGRESS,
                        PassengerServiceStatus.COMPLETED,
                    ) ||
                    original.driverMembershipId != updated.driverMembershipId
            }
            // Looks up a pending attempt for this company and group in circuitDocumentJournal, off
            // the main thread.
            val recoveredAttempt = withContext(Dispatchers.IO) {
                loadResumedCircuitDocument(
                    circuitDocumentJournal,
                    immutableQuote,
                    groupId,
                )
            }
            // Aborts if the active company changed during the lookup. The thrown message reaches
            // the generic failure handler.
            if (immutableQuote != currentQuoteIdentity) {
                throw IllegalStateException("La empresa activa cambi\u00f3. Vuelve a abrir el circuito.")
            }
            var circuitPreview: CircuitDocumentPreview? = recoveredAttempt?.preview
            var freshCircuitSnapshot: PassengerOpsData? = null
            // Without a pending attempt the circuit is saved first and then reread from the server.
            if (recoveredAttempt == null) {
                // Server validation runs before anything is written locally. A rejection throws
                // and no local state changes.
                withContext(Dispatchers.IO) {
                    api.validateCircuitServices(immutableQuote.third, immutableQuote.first, targets)
                }
                if (immutableQuote != currentQuoteIdentity) {
                    throw IllegalStateException("La empresa activa cambi\u00f3.")
                }
                // Local data and the persisted snapshot are updated before the rereads, so the
                // saved journeys remain even if the sheet step fails later.
                opsData = PassengerOpsStore.upsertServices(immutableQuote.first, opsData, targets)
                persistSnapshot(opsData, immutableQuote.first, true)
                // The fresh snapshot supplies the server-side flags and revisions compared below.
                // The preview lists the journeys the sheet will cover.
                freshCircuitSnapshot = withContext(Dispatchers.IO) {
                    api.fetchPassengerOpsData(immutableQuote.third, immutableQuote.first, immutableQuote.second)
                }
                circuitPreview = withContext(Dispatchers.IO) {
                    api.fetchCircuitDocumentPreview(immutableQuote.third, immutableQuote.first, groupId)
                }
            }
            // Always set at this point: a resumed attempt carries its own preview, and otherwise
            // it was just fetched.
            val checkedPreview = requireNotNull(circuitPreview)
            var commonDocumentId = 0L
            // A circuit that only has old per-journey sheets keeps them instead of getting a single sheet.
            val keepsLegacySheets =
                recoveredAttempt == null &&
                    checkedPreview.current == null &&
                    checkedPreview.legacyDocumentIds.isNotEmpty()
            if (!keepsLegacySheets) {
                if (recoveredAttempt == null) {
                    // The preview must cover exactly the journeys just saved. One extra or missing
                    // journey in the server group stops the flow here.
                    val expectedIds = checkedPreview.journeys.map { it.id }.toSet()
                    val savedIds = targets.map { it.id }.toSet()
                    if (expectedIds != savedIds) {
                        throw IllegalStateException(
                            "El circuito tiene otras jornadas en el servidor. Actualiza antes de generar su hoja."
                        )
                    }
                    // Each saved journey must match what was sent, and its mobileRevision must
                    // equal the revision the preview lists for it. This ties the sheet to exactly
                    // this data.
                    targets.forEach { target ->
                        val saved = requireNotNull(freshCircuitSnapshot).services.firstOrNull { it.id == target.id }
                            ?: throw IllegalStateException("Falta una jornada guardada.")
                        val previewMatches =
                            saved.tripGroupId == groupId &&
                                saved.decaDocumentId == target.decaDocumentId &&
                                saved.decaNeedsUpdate == target.decaNeedsUpdate &&
                                saved.status == target.status &&
                                checkedPreview.journeys.any {
                                    it.id == saved.id && it.revision == saved.mobileRevision
                                }
                        if (!previewMatches) {
                            throw IllegalStateException(
                                "Los datos del circuito cambiaron. Actualiza antes de continuar."
                            )
                        }
                    }
                }
                // Joins each flagged stage as "date: reason" separated by semicolons and cuts the
                // text at 500 characters. When no stage is flagged, the text is blank and the
                // generic circuit reason is used instead.
                val serviceChangeReason = targets.filter { it.decaNeedsUpdate }
                    .joinToString("; ") { stage ->
                        "${stage.date}: " +
                            PassengerOpsStore.decaModificationReason(originalById[stage.id], stage)
                    }
                    .take(500)
                    .ifBlank { "Actualizaci\u00f3n del per\u00edodo, itinerario o equipo del circuito completo." }
                // A resumed attempt is reused as it stands, so the same pending request is
                // acknowledged rather than a new sheet being created.
                val pendingRequest =
                    recoveredAttempt
                        ?: PendingCircuitDocument.create(checkedPreview, serviceChangeReason)
                // Uses the journal and the API together to obtain the issued document and its
                // journey list for this request.
                val requestRecord: CircuitDocumentAcknowledgement =
                    withContext(Dispatchers.IO) {
                        acknowledgeCircuitDocument(
                            circuitDocumentJournal,
                            immutableQuote,
                            pendingRequest,
                            api,
                        )
                    }
                if (immutableQuote != currentQuoteIdentity) {
                    throw IllegalStateException(
                        "La empresa activa cambi\u00f3; la hoja qued\u00f3 guardada en su empresa original."
                    )
                }
                val document = requestRecord.document
                commonDocumentId = document.id
                // A client registration status of "review" or "invalid" only adds a warning;
                // confirmation continues.
                if (document.clientRegistrationStatus in setOf("review", "invalid")) {
                    clientReviewNeeded = true
                }
                // The new sheet goes first, and the sheet it replaces is marked inactive and
                // pointed at the new id. Any older entry with the same id is dropped, so the sheet
                // appears only once.
                documents = listOf(document) + documents.map { old ->
                    if (old.id == document.replacesDocumentId) {
                        old.copy(replacedByDocumentId = document.id, active = false)
                    } else {
                        old
                    }
                }.filterNot { it.id == document.id }
                // recordedPeople appears in the success message only when no common sheet id was
                // set.
                recordedPeople = requestRecord.journeys.size
            } else {
                // Legacy path: no shared sheet is issued, so commonDocumentId stays 0. Each
                // journey is either counted as it is or given a replacement per-journey sheet.
                for (candidate in targets) {
                    val current = requireNotNull(freshCircuitSnapshot).services.firstOrNull { it.id == candidate.id }
                        ?: throw IllegalStateException("La jornada ${candidate.reference} no aparece en el servidor.")
                    // A blank server revision is rejected because the request below sends it.
                    val sameJourneyState =
                        current.tripGroupId == candidate.tripGroupId &&
                            current.decaDocumentId == candidate.decaDocumentId &&
                            current.decaNeedsUpdate == candidate.decaNeedsUpdate &&
                            current.status == candidate.status &&
                            current.mobileRevision.isNotBlank()
                    if (!sameJourneyState) {
                        throw IllegalStateException("La jornada ${candidate.reference} cambi\u00f3; revisa el circuito.")
                    }
                    // Started journeys are counted as they are, unless their sheet is flagged for
                    // change, which this flow refuses to rectify.
                    if (current.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)) {
                        if (current.decaNeedsUpdate) {
                            throw IllegalStateException(
                                "La jornada ${candidate.reference} ya se inici\u00f3 y no se puede rectificar desde aqu\u00ed."
                            )
                        }
                        recordedPeople++
                        continue
                    }
                    val linkedId = current.decaDocumentId
                    // The preview decides whether this journey's linked sheet and revision may
                    // still be revised on the legacy path.
                    if (!checkedPreview.permitsLegacyRevision(current.id, linkedId, current.mobileRevision)) {
                        throw IllegalStateException(
                            "Este circuito conserva hojas antiguas por jornada. No se generan hojas adicionales ni se fusionan autom\u00e1ticamente."
                        )
                    }
                    // Only a linked sheet flagged for update is replaced. A journey with linkedId
                    // 0, or with an unflagged link, is just counted.
                    val replacesLinked = linkedId > 0L && current.decaNeedsUpdate
                    if (!replacesLinked) {
                        recordedPeople++
                        continue
                    }
                    // Built from the prepared candidate but carries the server's journey id and
                    // revision. The secondary driver is sent only for team driving with a positive
                    // membership id.
                    val request = CreateDocumentRequest(
                        immutableQuote.first,
                        candidate.driverMembershipId.takeIf { it > 0L },
                        candidate.vehiclePlate.trim(),
                        candidate.date.trim(),
                        candidate.clientName.trim(),
                        candidate.clientTaxId.trim(),
                        candidate.origin.trim(),
                        candidate.destination.trim(),
                        candidate.serviceType,
                        candidate.decaDetailText(),
                        if (replacesLinked) linkedId else 0L,
                        if (replacesLinked) {
                            PassengerOpsStore.decaModificationReason(originalById[candidate.id], candidate)
                        } else {
                            ""
                        },
                        candidate.teamDriving,
                        candidate.secondaryDriverMembershipId.takeIf { candidate.teamDriving && it > 0L },
                        current.id,
                        current.mobileRevision,
                    )
                    // Compares the server copy with the request before anything is created.
                    if (!serviceFormMatchesRequest(current, request.copy(replacesDocumentId = linkedId), null)) {
                        throw IllegalStateException("Los datos de ${candidate.reference} cambiaron; revisa el circuito.")
                    }
                    // Sheets are created one journey at a time, so if a later journey throws,
                    // earlier sheets already exist on the server.
                    val document: DecaDocument = withContext(Dispatchers.IO) {
                        api.createDocument(immutableQuote.third, request)
                    }
                    if (immutableQuote != currentQuoteIdentity) {
                        throw IllegalStateException(
                            "La empresa activa cambi\u00f3; la hoja qued\u00f3 guardada en su empresa original."
                        )
                    }
                    if (document.clientRegistrationStatus in setOf("review", "invalid")) {
                        clientReviewNeeded = true
                    }
                    // Same list update as the shared path, keyed on the linked sheet being
                    // replaced.
                    documents = listOf(document) + documents.map { old ->
                        if (replacesLinked && old.id == linkedId) {
                            old.copy(replacedByDocumentId = document.id, active = false)
                        } else {
                            old
                        }
                    }.filterNot { it.id == document.id }
                    recordedPeople++
                }
            }
            // Final reread to confirm the server state, regardless of the local updates made
            // above.
            val confirmedSnapshot: PassengerOpsData = withContext(Dispatchers.IO) {
                api.fetchPassengerOpsData(immutableQuote.third, immutableQuote.first, immutableQuote.second)
            }
            if (immutableQuote != currentQuoteIdentity) {
                throw IllegalStateException("La empresa activa cambi\u00f3. Actualiza su circuito al regresar.")
            }
            // Journeys are taken in preview order, and a missing one throws.
            val confirmedTargets = checkedPreview.journeys.map { expected ->
                confirmedSnapshot.services.firstOrNull { saved -> saved.id == expected.id }
                    ?: throw IllegalStateException("Falta una jornada guardada.")
            }
            // With a shared sheet, every journey must now link to it. In the legacy path the id is
            // 0 and this check passes.
            if (!(commonDocumentId == 0L || confirmedTargets.all { it.decaDocumentId == commonDocumentId })) {
                throw IllegalStateException("No se ha confirmado el enlace \u00fanico del circuito.")
            }
            // Every journey must be confirmed, in progress or completed, linked to a sheet, and no
            // longer flagged for update.
            if (!confirmedTargets.all {
                    it.status in setOf(
                        PassengerServiceStatus.CONFIRMED,
                        PassengerServiceStatus.IN_PROGRESS,
                        PassengerServiceStatus.COMPLETED,
                    ) && it.decaDocumentId > 0L && !it.decaNeedsUpdate
                }
            ) {
                throw IllegalStateException("Hay jornadas pendientes; revisa el circuito.")
            }
            val warnings = mutableListOf<String>()
            if (clientReviewNeeded) {
                warnings += "Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente."
            }
            // Notifies each distinct positive driver id once. Failures only add warnings and never
            // undo the confirmation, while cancellation is rethrown so the coroutine still stops.
            if (driversChanged) {
                confirmedTargets.map { it.driverMembershipId }.filter { it > 0L }.distinct().forEach { driverId ->
                    runCatching {
                        withContext(Dispatchers.IO) {
                            api.notifyCircuitDriver(token, company, confirmedTargets, driverId)
                        }
                    }.onSuccess {
                        // false means the call succeeded but the driver has no active notification
                        // device.
                        if (!it) warnings += "El conductor #$driverId no tiene un dispositivo con notificaciones activo."
                    }.onFailure {
                        if (it is CancellationException) throw it
                        warnings += "No se pudo avisar al conductor #$driverId: ${it.message ?: "error de conexi\u00f3n"}."
                    }
                }
            }
            val successMessage = if (commonDocumentId > 0L) {
                "Circuito confirmado y guardado con un \u00fanico DeCA #$commonDocumentId, " +
                    "del ${checkedPreview.periodStart} al ${checkedPreview.periodEnd}, incluidos los d\u00edas sin jornada."
            } else {
                "Circuito hist\u00f3rico actualizado. Se conservan sus $recordedPeople hojas por jornada."
            }
            // Set before showMessage so the finally block reloads. reservationRetryKey is bumped
            // only on success.
            confirmed = true
            reservationRetryKey += 1
            val warning = warnings.isNotEmpty()
            showMessage(
                if (warnings.isEmpty()) successMessage else successMessage + " " + warnings.joinToString(" "),
                warning,
            )
        } catch (cause: CancellationException) {
            // Rethrown without a message. The finally block still treats the run as unconfirmed.
            throw cause
        } catch (cause: Exception) {
            // Any other failure, including the company-change guards, shows the message saying the
            // attempt is kept and asking the user to refresh.
            localFailure = cause.message ?: "error de conexi\u00f3n"
            showMessage(
                "No se pudo comprobar la confirmaci\u00f3n completa. Conservamos el intento para consultarlo sin duplicar la hoja. Actualiza el circuito antes de continuar. $localFailure",
                true,
            )
        } finally {
            // On success only reloadKey is bumped. On failure the conflict and review flags are
            // set, readiness is restored for the company, and the conflict dialog opens so the
            // user refreshes before retrying.
            if (confirmed) {
                reloadKey += 1
            } else {
                snapshotConflict = true
                documentOperationNeedsReview = true
                databaseReadyCompanyId = company.companyId
                saveState = "error"
                showSnapshotConflictDialog = true
            }
            busy = false
        }
    }
}

/*
 * Confirms, one vehicle at a time, a set of passenger services that share one multi-vehicle group,
 * and shows them in a dialog. confirmMultiVehicleGroup first checks every selected service against
 * freshly loaded operations data. Only then does it walk the services in unit order: it reloads,
 * confirms each one either without a DeCA or by creating a DeCA document, and reloads again to
 * verify what was stored. runWorkspaceServiceOperation runs a suspend operation inside an owner
 * scope and reports failures that are not cancellations. MultiVehicleGroupDialog works out which
 * services are pending, passes the active ones to onConfirm, and shows the failure message if the
 * call fails.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.model.decaLegalKey
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.PassengerOpsStore

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Callers suspend in await while the work runs as a child of ownerScope, so its lifetime follows
 * that scope rather than the caller's.
 */
internal suspend fun <T> runWorkspaceServiceOperation(
    ownerScope: CoroutineScope,
    onFailure: (Throwable) -> Unit,
    operation: suspend () -> T
): T {
    // Stops before starting the async if the caller is already cancelled.
    currentCoroutineContext().ensureActive()
    // Runs in the owner scope; failures are reported through onFailure before being rethrown.
    val deferred = ownerScope.async {
        // Checks again inside the async, so nothing runs if ownerScope was cancelled in the
        // meantime.
        currentCoroutineContext().ensureActive()
        // A failure is returned as a Result value instead of being thrown inside async, so the
        // owner scope's job is not failed by it; only cancellations are rethrown there.
        runCatching { operation() }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { failure ->
                if (failure is CancellationException) throw failure
                runCatching { onFailure(failure) }.onFailure { recoveryFailure ->
                    if (recoveryFailure is CancellationException) throw recoveryFailure
                    // If onFailure itself throws, that error is attached as suppressed and the
                    // original failure is still the one propagated.
                    if (recoveryFailure !== failure) failure.addSuppressed(recoveryFailure)
                }
                Result.failure(failure)
            }
        )
    }
    // getOrThrow rethrows the operation's original failure in the caller's coroutine.
    return deferred.await().getOrThrow()
}

/**
 * Works in two passes: the first validates every selected service without changing anything, the
 * second mutates one service at a time and re-reads the data to verify each mutation. Returns the
 * last loaded data, the DeCA documents created, and the services verified as confirmed in this
 * run.
 */
internal suspend fun confirmMultiVehicleGroup(
    companyId: Long,
    selected: List<PassengerService>,
    drivers: List<DriverAccess>,
    loadOperations: suspend () -> PassengerOpsData,
    createDocument: suspend (CreateDocumentRequest) -> DecaDocument,
    confirmWithoutDeca: suspend (PassengerService) -> Unit,
    isCurrent: () -> Boolean,
    choice: MultiVehicleDecaChoice = MultiVehicleDecaChoice(generateNow = true),
    beforeMutation: () -> Unit = {},
    onProgress: (Int, Int) -> Unit = { _, _ -> }
): MultiVehicleConfirmationResult {
    // Invalid input fails with IllegalArgumentException before any loading. The group must have 1
    // to 20 services and a positive company id.
    require(companyId > 0 && selected.isNotEmpty() && selected.size <= 20)
    // The group id comes from the first service; every other service must share it, belong to no
    // trip group (tripGroupId 0) and not be a school route.
    val group = selected.first().multiGroupId
    require(
        group.isNotBlank() && selected.all {
        it.multiGroupId == group &&
            it.tripGroupId == 0L &&
            !isSchoolRoute(it)
        }
    )
    // Ids must be positive and unique; a duplicated id fails here rather than being confirmed
    // twice.
    require(selected.map { it.id }.distinct().size == selected.size && selected.all { it.id > 0 })
    // A company or session change is raised as a CancellationException, so it is handled as a
    // cancellation, not as a business error.
    suspend fun checkSession() {
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException("La empresa o sesión ha cambiado.")
    }

    // The session is checked before and after each suspending load, because the load may outlast a
    // session change.
    checkSession()
    var operations = loadOperations()
    checkSession()
    val eligibleStatuses = setOf(PassengerServiceStatus.PLANNED, PassengerServiceStatus.CONFIRMED)
    val confirmedStatuses = setOf(
        PassengerServiceStatus.CONFIRMED,
        PassengerServiceStatus.IN_PROGRESS,
        PassengerServiceStatus.COMPLETED
    )
    // Example: a CONFIRMED coach with no pending rectification counts as done when generateNow is
    // false or it already has a document id. With generateNow true and decaDocumentId 0 it is not
    // done and still needs a DeCA. Taxis count as done once they are in a confirmed status.
    fun alreadyConfirmed(current: PassengerService, taxi: Boolean): Boolean {
        return current.status in confirmedStatuses &&
            !current.decaNeedsUpdate &&
            (!choice.generateNow || taxi || current.decaDocumentId > 0L)
    }
    // A Canarias validation failure becomes an IllegalStateException prefixed with the service
    // reference. The request is built as if the service were already CONFIRMED and carries the
    // caller's Canarias choice.
    fun documentRequest(service: PassengerService): CreateDocumentRequest {
        choice.canarias?.let { canarias ->
            serviceCanariasValidationError(service, canarias)?.let { validation ->
                error("${service.reference}: $validation")
            }
        }
        return pendingServiceDecaRequest(
            companyId,
            service.copy(status = PassengerServiceStatus.CONFIRMED),
            drivers
        ).copy(canarias = choice.canarias)
    }
    // Validate every vehicle before mutating any of them.
    for (expected in selected) {
        // Each service is looked up by id in the fresh data; the caller's copy is only used to
        // compare revisions.
        val current = operations.services.firstOrNull { it.id == expected.id }
            ?: error("Un vehículo del grupo ya no está disponible. Actualiza Servicios.")
        // A different mobileRevision means the service was changed elsewhere after the caller read
        // it.
        check(
            current.mobileRevision == expected.mobileRevision &&
                current.multiGroupId == group
        ) { "El servicio ${current.reference} cambió en otro dispositivo. Actualiza el grupo." }
        check(current.status != PassengerServiceStatus.CANCELLED && !current.decaNeedsUpdate) {
            "Revisa la cancelación o rectificación pendiente de ${current.reference} desde su ficha."
        }
        // A service counts as a taxi when any taxi vehicle has a matching plate.
        val taxi = operations.vehicles.any {
            it.isTaxi && sameMultiVehiclePlate(it.plate, current.vehiclePlate)
        }
        // Services already confirmed skip the remaining checks and are left as they are in the
        // second pass.
        if (alreadyConfirmed(current, taxi)) continue
        check(current.status in eligibleStatuses && current.decaDocumentId <= 0L) {
            "Revisa el estado de ${current.reference} antes de confirmar el grupo."
        }
        // The revision must be exactly 64 lowercase hex characters.
        check(Regex("^[a-f0-9]{64}$").matches(current.mobileRevision)) {
            "Actualiza la versión guardada de ${current.reference}."
        }
        check(drivers.any { it.membershipId == current.driverMembershipId && it.active }) {
            "Selecciona un conductor activo para ${current.reference}."
        }
        // Uses the first vehicle whose plate matches; a missing or out-of-service vehicle fails.
        val vehicle = operations.vehicles.firstOrNull { sameMultiVehiclePlate(it.plate, current.vehiclePlate) }
        check(vehicle != null && vehicle.status != VehicleOpsStatus.OUT_OF_SERVICE) {
            "Revisa el vehículo de ${current.reference}."
        }
        // Zero or negative seats means no capacity check. Example: 0 seats passes any count, while
        // 50 seats with 55 passengers fails.
        check(vehicle.seats <= 0 || current.passengers <= vehicle.seats) {
            "Revisa las plazas de ${current.reference}."
        }
        check(PassengerOpsStore.conflicts(operations, current).isEmpty()) {
            "Hay un solape de horarios en ${current.reference}."
        }
        // The request is built only to run its validation and is then discarded, so Canarias
        // errors show up before any service is changed.
        if (choice.generateNow && !taxi) {
            check(operations.pcRevisionStageSupported) { "Actualiza el servidor antes de confirmar los DeCA." }
            documentRequest(current)
        }
    }
    val documents = mutableListOf<DecaDocument>()
    val confirmed = mutableListOf<PassengerService>()
    // Services are mutated in multiUnitNumber order, and index drives the progress count.
    selected.sortedBy { it.multiUnitNumber }.forEachIndexed { index, expected ->
        checkSession()
        // The first iteration reuses the data loaded for validation; later ones reload because the
        // previous iteration changed stored state.
        if (index > 0) {
            operations = loadOperations()
            checkSession()
        }
        val current = operations.services.firstOrNull { it.id == expected.id }
            ?: error("El servicio ya no está disponible.")
        check(
            current.mobileRevision == expected.mobileRevision &&
                current.multiGroupId == group
        ) { "Cambió ${current.reference}. Revisa el grupo antes de continuar." }
        val taxi = operations.vehicles.any {
            it.isTaxi && sameMultiVehiclePlate(it.plate, current.vehiclePlate)
        }
        // Already-confirmed services advance the progress count but are not added to documents or
        // confirmed.
        if (alreadyConfirmed(current, taxi)) {
            onProgress(index + 1, selected.size)
            return@forEachIndexed
        }
        // Same rules as in the first pass, re-read after reloading, since another device may have
        // changed the status since then.
        check(
            current.status in eligibleStatuses &&
                current.decaDocumentId <= 0L &&
                !current.decaNeedsUpdate
        ) {
            "No se puede confirmar ${current.reference}; revisa su estado."
        }
        check(Regex("^[a-f0-9]{64}$").matches(current.mobileRevision)) {
            "Actualiza la versión guardada de ${current.reference}."
        }
        checkSession()
        // Taxis, and every service when generateNow is false, are confirmed without a document,
        // which leaves document null.
        val document = if (taxi || !choice.generateNow) {
            // beforeMutation runs just before each mutating call, and the session is checked again
            // after it.
            beforeMutation()
            checkSession()
            confirmWithoutDeca(current)
            null
        } else {
            check(operations.pcRevisionStageSupported) {
                "Actualiza el servidor antes de confirmar los DeCA."
            }
            // The request is built before beforeMutation, so a validation error never triggers
            // that callback.
            val decaRequest = documentRequest(current)
            beforeMutation()
            checkSession()
            // The request carries the service id and the revision just read. The created document
            // is accepted only if it has a positive id, belongs to the service's driver, replaces
            // nothing, is current and matches what was sent.
            createDocument(
                decaRequest.copy(
                    mobileServiceId = current.id,
                    mobileExpectedRevision = current.mobileRevision
                )
            ).also { created ->
                check(
                    created.id > 0 &&
                        created.companyMembershipId == current.driverMembershipId &&
                        created.replacesDocumentId == 0L &&
                        created.isCurrent &&
                        multiDocumentMatches(created, decaRequest)
                ) { "No se pudo verificar el DeCA de ${current.reference}." }
            }
        }
        checkSession()
        // Reloaded after the mutation so the stored result can be verified, not assumed.
        operations = loadOperations()
        checkSession()
        val successful = operations.services.firstOrNull { it.id == current.id }
            ?: error("No se pudo comprobar el servicio confirmado.")
        // The stored service must be in a confirmed status and carry the created document id, or 0
        // when none was created. It must have a new 64-hex revision and keep its group, times,
        // passengers, legal key, price and cash flag unchanged.
        check(
            successful.status in confirmedStatuses &&
                !successful.decaNeedsUpdate &&
                successful.decaDocumentId == (document?.id ?: 0L) &&
                successful.mobileRevision.matches(Regex("^[a-f0-9]{64}$")) &&
                successful.mobileRevision != current.mobileRevision &&
                successful.multiGroupId == current.multiGroupId &&
                successful.multiUnitNumber == current.multiUnitNumber &&
                successful.multiTotalUnits == current.multiTotalUnits &&
                successful.tripGroupId == current.tripGroupId &&
                successful.startTime == current.startTime &&
                successful.endTime == current.endTime &&
                successful.passengers == current.passengers &&
                decaLegalKey(successful) == decaLegalKey(current) &&
                successful.salePrice == current.salePrice &&
                successful.collectCash == current.collectCash
        ) {
            "No se pudo verificar la confirmación de ${current.reference}. Revisa su ficha antes de repetir."
        }
        // Services are recorded only after this verification passes.
        document?.let { documents += it }
        confirmed += successful
        onProgress(index + 1, selected.size)
    }
    checkSession()
    // Returns the data from the last reload, which already includes every mutation.
    return MultiVehicleConfirmationResult(operations, documents, confirmed)
}

/**
 * Checks each field of the returned document against the JSON the request serializes to. Document
 * values are trimmed; plate and CIF are compared ignoring case, and the detail text is trimmed on
 * both sides.
 */
private fun multiDocumentMatches(
    document: DecaDocument,
    request: CreateDocumentRequest
): Boolean {
    val sent = request.toJson()
    // With no Canarias data sent, the document must have none; otherwise it must mark the data as
    // known and have equivalent JSON content.
    val canariasMatch = if (request.canarias == null) {
        document.canarias == null
    } else {
        document.canariasKnown &&
            document.canarias?.toJson()?.similar(request.canarias.toJson()) == true
    }
    return document.matricula.trim().equals(sent.getString("matricula"), ignoreCase = true) &&
        document.fechaServicio.trim() == sent.getString("fecha_servicio") &&
        document.empresaContratante.trim() == sent.getString("empresa_contratante") &&
        document.cifContratante.trim().equals(sent.getString("cif_contratante"), ignoreCase = true) &&
        document.origen.trim() == sent.getString("origen") &&
        document.destino.trim() == sent.getString("destino") &&
        document.tipoServicio.trim() == sent.getString("tipo_servicio") &&
        document.detalleServicio.trim() == sent.getString("detalle_servicio").trim() &&
        document.teamDriving == (request.teamDriving ?: false) &&
        document.secondaryDriverMembershipId == (
            if (request.teamDriving == true) {
                // A null teamDriving counts as false, and then no secondary driver is expected
                // (0). With team driving on but no secondary driver, 0 is expected too.
                request.secondaryDriverMembershipId ?: 0L
            } else {
                0L
            }
        ) &&
        canariasMatch
}

@Composable
internal fun MultiVehicleGroupDialog(
    services: List<PassengerService>,
    data: PassengerOpsData,
    onDismiss: () -> Unit,
    onConfirm: suspend (List<PassengerService>) -> Unit
) {
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // attempted is never reset, so after any attempt the confirm button stays disabled until the
    // dialog leaves composition.
    var attempted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Cancelled services are left out of pending and of what onConfirm receives, but they are
    // still listed below.
    val active = services
        .filter { it.status != PassengerServiceStatus.CANCELLED }
        .sortedBy { it.multiUnitNumber }
    // Example: a CONFIRMED coach with decaDocumentId 0 is pending, while a CONFIRMED taxi is not;
    // PLANNED services are always pending.
    val pending = active.filter {
        it.status == PassengerServiceStatus.PLANNED || (
            data.vehicles.none {
                vehicle -> vehicle.isTaxi && sameMultiVehiclePlate(vehicle.plate, it.vehiclePlate)
            } &&
                it.decaDocumentId <= 0L
            )
    }
    // Any active service with a pending rectification disables confirmation for the whole group.
    PremiumFormDialog(
        title = "Vehículos del servicio",
        subtitle = "Revisa las asignaciones del mismo recorrido antes de confirmar.",
        countLabel = "${services.size} vehículos",
        actionLabel = if (busy) "Confirmando…" else "Confirmar pendientes y generar DeCA",
        enabled = pending.isNotEmpty() &&
            !busy &&
            !attempted &&
            active.none { it.decaNeedsUpdate },
        onConfirm = {
            busy = true
            attempted = true
            error = ""
            scope.launch {
                // The full active list is passed, already-confirmed services included.
                runCatching { onConfirm(active) }
                    .onSuccess {
                        // The dialog closes only on success; a failure keeps it open with the
                        // message shown.
                        onDismiss()
                    }
                    .onFailure { error = it.message.orEmpty() }
                // busy is cleared after both outcomes, which enables dismissal again.
                busy = false
            }
        },
        onDismiss = { if (!busy) onDismiss() },
        uncertainDataMessage = "Cada autocar pendiente genera su DeCA estándar. Los taxis se confirman sin DeCA. " +
            "Los vehículos que ya están confirmados se conservan. " +
            "Para el modelo de Canarias utiliza la confirmación individual."
    ) {
        // Every service is shown, cancelled ones included, in unit order.
        services.sortedBy { it.multiUnitNumber }.forEach { service ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = softBlue
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        "${service.multiUnitNumber} · ${service.vehiclePlate} · ${service.driverName}",
                        color = brandNavy,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "${service.reference} · ${service.status.label}",
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    Text(
                        "${service.passengers} viajeros · ${multiVehicleMoney(service.salePrice)}" +
                            if (service.collectCash) " · Cobra en mano" else " · Sin cobro al conductor",
                        fontSize = 12.sp
                    )
                    Text(
                        when {
                            // The taxi check comes first, so a taxi with a pending rectification
                            // is still labelled as a taxi.
                            data.vehicles.any {
                                it.isTaxi && sameMultiVehiclePlate(it.plate, service.vehiclePlate)
                            } -> "Taxi · sin DeCA ni día de autocar"
                            service.decaNeedsUpdate -> "Rectificación pendiente: abre la ficha"
                            service.decaDocumentId > 0L -> "DeCA #${service.decaDocumentId}"
                            else -> "DeCA pendiente"
                        },
                        color = brandBlueDark,
                        fontSize = 12.sp
                    )
                }
            }
        }
        // A failure whose message is null or blank shows no card.
        if (error.isNotBlank()) {
            GuidanceCard(
                title = "Confirmación incompleta",
                message = error,
                style = "warning"
            )
        }
    }
}

/**
 * Uses Spanish grouping and decimal separators, for example 12345.5 becomes "12.345,50 €".
 */
internal fun multiVehicleMoney(value: Double): String {
    return "%,.2f €".format(Locale("es", "ES"), value)
}

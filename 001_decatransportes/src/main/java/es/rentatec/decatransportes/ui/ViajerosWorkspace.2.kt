/*
 * Creates a DeCA for a stored passenger service only after the server's copy is confirmed to match
 * the service the user selected, then reloads operations to confirm the new document was linked.
 * Control runs load, compare, create, reload, verify. After each suspending step the cancellation
 * and isCurrent checks run again, so a cancelled or switched caller stops with an exception and
 * never acts on stale results. Every rejection surfaces as an IllegalStateException carrying a
 * user-facing Spanish message.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Generates and verifies the saved DeCA for a passenger service, re-checking the current
// identity between each step.
suspend fun generateSavedServiceDeca(
    companyId: Long,
    selected: PassengerService,
    drivers: List<DriverAccess>,
    loadOperations: suspend () -> PassengerOpsData,
    createDocument: suspend (CreateDocumentRequest) -> DecaDocument,
    isCurrent: () -> Boolean,
    beforeCreate: () -> Unit = {},
): GeneratedServiceDeca {
    // Throws CancellationException if the coroutine was cancelled, otherwise IllegalStateException
    // when isCurrent returns false.
    suspend fun requireCurrentIdentity() {
        currentCoroutineContext().ensureActive()
        check(isCurrent())
    }

    requireCurrentIdentity()
    // Built from the locally selected service so it can be compared with the server copy; the
    // request actually sent is rebuilt later from that server copy.
    val expectedRequest = pendingServiceDecaRequest(companyId, selected, drivers)
    val before = loadOperations()
    requireCurrentIdentity()
    check(before.pcRevisionStageSupported) { "Actualiza el servidor antes de generar el DeCA del servicio." }
    val current = before.services.firstOrNull { it.id == selected.id }
        ?: error("El servicio ya no está disponible. Actualiza Servicios antes de continuar.")
    // Both the trip group and the form fields must match, so edits made on another device block
    // generation.
    check(
        current.tripGroupId == selected.tripGroupId &&
            serviceFormMatchesRequest(current, expectedRequest, revision = null)
    ) {
        "El servicio cambió en otro dispositivo. Actualiza Servicios y revisa sus datos antes de generar el DeCA."
    }
    val request = pendingServiceDecaRequest(companyId, current, drivers)
    // The revision must be exactly 64 lowercase hex characters before it is sent as
    // expectedServiceRevision; empty or uppercase values fail.
    check(Regex("^[a-f0-9]{64}$").matches(current.mobileRevision)) {
        "No se pudo comprobar la versión guardada del servicio. Actualiza Servicios antes de generar el DeCA."
    }
    requireCurrentIdentity()
    // beforeCreate sits between two identity checks, so any identity change it causes is caught
    // before the document is created.
    beforeCreate()
    requireCurrentIdentity()
    val created = createDocument(
        request.copy(
            passengerServiceId = current.id,
            expectedServiceRevision = current.mobileRevision
        )
    )
    requireCurrentIdentity()
    // Accepts only a new positive id, owned by the service's driver membership, replacing no
    // document, and marked current.
    check(
        created.id > 0L &&
            created.companyMembershipId == current.driverMembershipId &&
            created.replacesDocumentId == 0L &&
            created.isCurrent
    ) { "No se pudo comprobar el DeCA devuelto por el servidor." }

    val after = loadOperations()
    requireCurrentIdentity()
    val updated = after.services.firstOrNull { it.id == current.id }
    // A service missing from the reload makes this false rather than throwing.
    val linked = updated != null &&
        updated.decaDocumentId == created.id &&
        !updated.decaNeedsUpdate &&
        updated.tripGroupId == current.tripGroupId
    val persistedStatus = linked &&
        updated.status in setOf(
            PassengerServiceStatus.CONFIRMED,
            PassengerServiceStatus.IN_PROGRESS,
            PassengerServiceStatus.COMPLETED
        ) &&
        serviceFormMatchesRequest(
            updated,
            request.copy(replacesDocumentId = created.id),
            created
        )
    check(persistedStatus) { "No se pudo comprobar la vinculación del DeCA al servicio." }
    // Returns the reloaded operations along with the document, so callers can refresh without
    // loading again.
    return GeneratedServiceDeca(created, after)
}

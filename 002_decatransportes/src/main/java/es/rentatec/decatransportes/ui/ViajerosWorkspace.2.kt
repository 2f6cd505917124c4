/*
 * Generates a document for a saved passenger service entirely through injected callbacks, loading
 * operations data once before the create call and once after it. After every suspension or hook,
 * isCurrent is checked again. A company or session change throws CancellationException, so
 * coroutine callers treat it as cancellation, while every data mismatch throws
 * IllegalStateException via error with a Spanish user message.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

/**
 * Generates the DeCA of a saved service: checks the current identity and the stored service,
 * creates the document, and verifies that the server linked it to the service.
 */
suspend fun generateSavedServiceDeca(
    companyId: Long,
    selected: PassengerService,
    drivers: List<DriverAccess>,
    loadOperations: suspend () -> PassengerOpsData,
    createDocument: suspend (CreateDocumentRequest) -> DecaDocument,
    isCurrent: () -> Boolean,
    beforeCreate: () -> Unit = {}
): GeneratedServiceDeca {
    suspend fun requireCurrentIdentity() {
        if (!isCurrent()) {
            throw kotlinx.coroutines.CancellationException(
                "La empresa o sesión cambió mientras se generaba el DeCA."
            )
        }
    }

    requireCurrentIdentity()
    // Built from the caller's selected copy, so any difference from the freshly loaded server copy
    // means the service was edited elsewhere.
    val expectedKey = pendingServiceDecaRequest(
        companyId = companyId,
        service = selected,
        drivers = drivers
    )
    val latest = loadOperations()
    requireCurrentIdentity()
    // Servers without this flag are rejected before the service is even looked up.
    if (!latest.pcRevisionStageSupported) {
        error("Actualiza el servidor antes de generar el DeCA del servicio.")
    }
    val current = latest.services.firstOrNull { it.id == selected.id }
        ?: error("El servicio ya no está disponible. Actualiza Servicios antes de continuar.")
    if (
        current.tripGroupId != selected.tripGroupId ||
        !serviceFormMatchesRequest(
            service = current,
            request = expectedKey,
            revision = null
        )
    ) {
        error("El servicio cambió en otro dispositivo. Actualiza Servicios y revisa sus datos antes de generar el DeCA.")
    }
    // Rebuilt from the server copy rather than the selected one, so the request carries exactly
    // the stored data.
    val request = pendingServiceDecaRequest(companyId, current, drivers)
    // The revision must be exactly 64 lowercase hex characters, so an empty, uppercase or
    // 63-character value stops here.
    if (!Regex("^[a-f0-9]{64}$").matches(current.mobileRevision)) {
        error("No se pudo comprobar la versión guardada del servicio. Actualiza Servicios antes de generar el DeCA.")
    }
    requireCurrentIdentity()
    // Hook invoked right before the remote call.
    beforeCreate()
    // Checked again because the hook runs caller code before the remote call.
    requireCurrentIdentity()
    val createRequest = request.copy(
        serviceId = current.id,
        mobileRevision = current.mobileRevision
    )
    val document = createDocument(createRequest)
    requireCurrentIdentity()
    // A valid result has a positive id, belongs to the service's driver membership, replaces no
    // earlier document and is current.
    if (
        document.id <= 0L ||
        document.companyMembershipId != current.driverMembershipId ||
        document.replacesDocumentId != 0L ||
        !document.isCurrent
    ) {
        error("No se pudo comprobar el DeCA devuelto por el servidor.")
    }
    // Reloads the services to confirm the link: the service must point at the new document id,
    // need no update, keep its trip group, have an accepted status and still match the request.
    val refreshed = loadOperations()
    requireCurrentIdentity()
    val linked = refreshed.services.firstOrNull { it.id == current.id }
    if (
        linked == null ||
        linked.decaDocumentId != document.id ||
        linked.decaNeedsUpdate ||
        linked.tripGroupId != current.tripGroupId ||
        linked.status !in setOf(
            PassengerServiceStatus.CONFIRMED,
            PassengerServiceStatus.IN_PROGRESS,
            PassengerServiceStatus.COMPLETED
        ) ||
        !serviceFormMatchesRequest(
            service = linked,
            request = request.copy(documentId = document.id),
            revision = document
        )
    ) {
        error("No se pudo comprobar la vinculación del DeCA al servicio.")
    }
    return GeneratedServiceDeca(document, refreshed)
}

/*
 * Two checks on document revisions: one walks a chain of predecessor ids to decide whether it
 * reaches a linked document, and one decides whether a create-document request carries the same
 * data as a passenger service's form, falling back to a prior revision's team-driving values where
 * the request leaves them null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.decaDetailText

// Follows the replacement chain of a document until it reaches a linked document,
// an original document (no predecessor) or an unknown/cyclic state.
fun revisionServiceLink(
    documentId: Long,
    replacesById: Map<Long, Long>,
    linkedDocumentIds: Set<Long>
): RevisionServiceLink {
    if (documentId <= 0L) return RevisionServiceLink.UNKNOWN
    var currentId = documentId
    val visited = linkedSetOf<Long>()
    // The 1000-id cap bounds the walk, so longer chains end as UNKNOWN.
    while (currentId > 0L && visited.size < 1000) {
        if (!visited.add(currentId)) return RevisionServiceLink.UNKNOWN
        if (currentId in linkedDocumentIds) return RevisionServiceLink.LINKED
        // A missing map entry gives UNKNOWN, while a non-positive predecessor marks an original;
        // e.g. 5→3→0 with no linked ids gives UNLINKED, and with 3 linked gives LINKED.
        val previousId = replacesById[currentId] ?: return RevisionServiceLink.UNKNOWN
        if (previousId <= 0L) return RevisionServiceLink.UNLINKED
        currentId = previousId
    }
    return RevisionServiceLink.UNKNOWN
}

fun serviceFormMatchesRequest(
    service: PassengerService,
    request: CreateDocumentRequest,
    revision: DecaDocument?
): Boolean {
    // Stops count only for the "discrecional" and "turistico" types and are empty otherwise.
    val stops = service.intermediateStops.trim()
        .takeIf { service.serviceType in setOf("discrecional", "turistico") }
        .orEmpty()
    val operationalDetails = if (stops.isEmpty()) {
        service.decaDetailText()
    } else {
        listOf(
            service.details.trim(),
            "Paradas intermedias: $stops"
        )
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
    // Elvis binds tighter than ==, so the request value wins, then the revision's, and both null
    // gives false.
    val requestedTeamDriving = request.teamDriving ?: revision?.teamDriving == true
    val requestedSecondaryId = if (requestedTeamDriving) {
        request.secondaryDriverMembershipId ?: revision?.secondaryDriverMembershipId ?: 0L
    } else {
        0L
    }
    // Plate and tax id ignore case, every compared string is trimmed, and the detail may match
    // either the plain or the stops-appended text.
    return request.replacesDocumentId == service.decaDocumentId &&
        request.driverMembershipId == service.driverMembershipId &&
        request.matricula.trim().equals(service.vehiclePlate.trim(), ignoreCase = true) &&
        request.fechaServicio.trim() == service.date.trim() &&
        request.empresaContratante.trim() == service.clientName.trim() &&
        request.cifContratante.trim().equals(service.clientTaxId.trim(), ignoreCase = true) &&
        request.origen.trim() == service.origin.trim() &&
        request.destino.trim() == service.destination.trim() &&
        request.tipoServicio.trim() == service.serviceType.trim() &&
        request.detalleServicio.trim() in setOf(
            service.decaDetailText().trim(),
            operationalDetails.trim()
        ) &&
        requestedTeamDriving == service.teamDriving &&
        requestedSecondaryId == if (service.teamDriving) service.secondaryDriverMembershipId else 0L
}

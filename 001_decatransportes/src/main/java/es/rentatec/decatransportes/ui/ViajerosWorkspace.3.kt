package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.decaDetailText

// Follows the chain of replaced documents back from documentId: LINKED when a document in the
// chain is linked, UNLINKED when the chain ends without one, UNKNOWN on gaps, cycles or too many hops.
fun revisionServiceLink(
    documentId: Long,
    replacesById: Map<Long, Long>,
    linkedDocumentIds: Set<Long>
): RevisionServiceLink {
    if (documentId <= 0L) return RevisionServiceLink.UNKNOWN

    val seen = linkedSetOf<Long>()
    var current = documentId
    var hops = 0

    // Postfix increment caps the walk at 1,000 lookups, after which the result is UNKNOWN.
    while (current > 0L && hops++ < 1_000) {
        if (!seen.add(current)) return RevisionServiceLink.UNKNOWN
        if (current in linkedDocumentIds) return RevisionServiceLink.LINKED

        // A missing entry is a gap, giving UNKNOWN, while a stored value of zero or below marks
        // the first revision and gives UNLINKED.
        val previous = replacesById[current] ?: return RevisionServiceLink.UNKNOWN
        if (previous <= 0L) return RevisionServiceLink.UNLINKED
        current = previous
    }

    return RevisionServiceLink.UNKNOWN
}

fun serviceFormMatchesRequest(
    service: PassengerService,
    request: CreateDocumentRequest,
    revision: DecaDocument?
): Boolean {
    val stopsLabel = service.intermediateStops
        .trim()
        .takeIf { service.serviceType in setOf("discrecional", "turistico") }
        .orEmpty()
    // Details "Ida" with stops "A, B" give "Ida\nParadas intermedias: A, B". Blank details are
    // dropped.
    val detailsWithStops = if (stopsLabel.isEmpty()) decaDetailText(service) else listOf(
        service.details.trim(),
        "Paradas intermedias: $stopsLabel"
    ).filter(String::isNotBlank).joinToString("\n")
    // Team driving falls back from the request to the revision, then false. Without it the
    // expected secondary driver is 0, and a null id also becomes 0.
    val requestedSecondaryDriver = (request.teamDriving ?: revision?.teamDriving ?: false)
        .let { if (it) request.secondaryDriverMembershipId ?: revision?.secondaryDriverMembershipId else 0L }
        ?: 0L

    // The detail text may match with or without the stops line.
    return request.replacesDocumentId == service.decaDocumentId &&
        request.driverMembershipId == service.driverMembershipId &&
        request.matricula.trim().equals(service.vehiclePlate.trim(), ignoreCase = true) &&
        request.fechaServicio.trim() == service.date.trim() &&
        request.empresaContratante.trim() == service.clientName.trim() &&
        request.cifContratante.trim().equals(service.clientTaxId.trim(), ignoreCase = true) &&
        request.origen.trim() == service.origin.trim() &&
        request.destino.trim() == service.destination.trim() &&
        request.tipoServicio.trim() == service.serviceType.trim() &&
        request.detalleServicio.trim() in setOf(decaDetailText(service).trim(), detailsWithStops.trim()) &&
        (request.teamDriving ?: revision?.teamDriving ?: false) == service.teamDriving &&
        requestedSecondaryDriver == if (service.teamDriving) service.secondaryDriverMembershipId else 0L
}

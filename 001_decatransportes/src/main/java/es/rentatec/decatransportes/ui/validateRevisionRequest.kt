/*
 * Checks a document request before it is used as a revision. Canarias requests only need the
 * company's support check. Other requests must pass the automatic-revision check and, when the
 * service belongs to a trip group, the circuit preview's legacy-revision test.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.PassengerService

private suspend fun validateRevisionRequest(req: CreateDocumentRequest, api: DecaApiClient, token: String, company: CompanyAccess, linkedService: PassengerService) {
    if (req.canarias != null) {
        api.ensureCanariasSupported(token, company.companyId);
    } else {
        api.ensureAutomaticRevisionIsSafe(token, company.companyId, req.replacesDocumentId);
        // A tripGroupId of zero or less skips the circuit check.
        if (linkedService.tripGroupId > 0L) {
            // If the preview refuses, the method throws an IllegalStateException that tells the
            // user to edit the itinerary from Servicios.
            if (!api.circuitDocumentPreview(token, company.companyId, linkedService.tripGroupId).permitsLegacyRevision(linkedService.id, req.replacesDocumentId, linkedService.mobileRevision)) {
                throw IllegalStateException("Esta hoja pertenece al circuito completo. Edita su itinerario desde Servicios y confirma el circuito para rectificarla.");
            }
        }
    }
}

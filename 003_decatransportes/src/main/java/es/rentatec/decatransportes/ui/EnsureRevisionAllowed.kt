/*
 * Runs the server checks that must pass before a revision document is created. Requests with
 * canarias data only need company support. Other requests first need an automatic-revision check.
 * Those whose service has a circuit also need the circuit preview to allow it.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun ensureRevisionAllowed(
    req: CreateDocumentRequest,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    linkedService: PassengerService
) {
    when {
        // Only this one call runs when canarias is non-null.
        req.canarias != null -> api.ensureCanariasSupported(token, company.companyId)
        else -> {
            api.ensureAutomaticRevisionIsSafe(token, company.companyId, req.replacesDocumentId)
            // Only a positive tripGroupId fetches a preview; zero or negative skips it.
            if (linkedService.tripGroupId > 0) {
                val preview: CircuitDocumentPreview =
                    api.circuitDocumentPreview(token, company.companyId, linkedService.tripGroupId)
                // When this is false, check throws IllegalStateException with the message below.
                check(preview.permitsLegacyRevision(linkedService.id, req.replacesDocumentId, linkedService.mobileRevision)) {
                    "Esta hoja pertenece al circuito completo. Edita su itinerario desde Servicios y confirma el circuito para rectificarla."
                }
            }
        }
    }
}

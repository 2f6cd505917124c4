/*
 * Checks that a replacement document may be created before it is submitted. The function returns
 * Unit, so a rejection can only come as an exception, such as the IllegalStateException that
 * check() raises.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.PassengerService

internal fun validateReplacementRevision(api: DecaApiClient, token: String, company: CompanyAccess, req: CreateDocumentRequest, linkedService: PassengerService): Unit {
    val canarias = req.canarias
    // A request with Canarias data only needs company support for it. The automatic-revision check
    // and the circuit check below are both skipped.
    if (canarias != null) {
        api.ensureCanariasSupported(token, company.companyId)
    } else {
        api.ensureAutomaticRevisionIsSafe(token, company.companyId, req.replacesDocumentId)
        // A positive trip group id means the service belongs to a circuit
        if (linkedService.tripGroupId > 0L) {
            val circuitPreview = api.circuitDocumentPreview(token, company.companyId, linkedService.tripGroupId)
            // For a circuit service, the preview must permit a legacy revision of this service,
            // the replaced document and the service's mobile revision; otherwise check() throws
            // with the Spanish message.
            check(circuitPreview.permitsLegacyRevision(linkedService.id, req.replacesDocumentId, linkedService.mobileRevision)) {
                "Esta hoja pertenece al circuito completo. Edita su itinerario desde Servicios y confirma el circuito para rectificarla."
            }
        }
    }
}

package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.PassengerPdfDocuments
import java.io.File

internal fun prepareWorkOrderFile(
    circuit: List<PassengerService>,
    company: CompanyAccess,
    recipientId: Long?,
    recipient: Long,
    recipientName: String,
    api: DecaApiClient,
    authentication: Triple<Long, Long, String>,
    service: PassengerService
): File {
    // An empty circuit means a single-service order, which the server renders and is then saved
    // locally.
    if (circuit.isEmpty()) {
        // The file is named by reference, falling back to the id. For example, a blank reference
        // with id 42 gives "42".
        val reference = service.reference.ifBlank { service.id.toString() }
        return DesktopFiles.saveServiceWorkOrder(
            api.serviceWorkOrder(authentication.third, authentication.first, service.id),
            reference
        )
    }
    // The logo is optional: any failure just leaves the document without it.
    val logo = runCatching {
        api.companyDocumentLogo(authentication.third, authentication.first)
    }.getOrNull()
    // Circuit orders are built locally. The caller has already narrowed the circuit to the
    // recipient's stages (a blank name means the whole circuit); the order names the recipient.
    return PassengerPdfDocuments.createCircuitWorkOrder(
        services = circuit,
        companyName = company.legalName,
        logoBytes = logo,
        recipientName = recipientName
    )
}

/*
 * Copies the signed artifact that the archive already holds for a company's invoice to a chosen
 * target file and returns the copied file.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File

private fun copyExistingSigned(
    archive: InvoiceElectronicArchive,
    target: File,
    companyId: Long,
    invoice: PassengerInvoice
): File {
    archive.requireExternalDestination(target)
    // requireNotNull throws IllegalArgumentException when the archive has no signed version for
    // this invoice.
    return copyElectronicArtifact(requireNotNull(archive.existingSigned(companyId, invoice)), target)
}

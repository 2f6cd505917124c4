/*
 * Checks the target with the archive, then gets a signed file from the archive, passing
 * FacturaeSigner.sign with the given certificate, secret and alias as the signing step.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.FacturaeSigner
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File

internal suspend fun signInvoiceArtifact(
    archive: InvoiceElectronicArchive,
    target: File,
    renewal: String?,
    companyId: Long,
    invoice: PassengerInvoice,
    reason: String,
    cert: File,
    secret: CharArray,
    alias: String?,
): File {
    archive.requireExternalDestination(target)
    // A non-null renewal goes to renewSignature along with the reason. When renewal is null,
    // signed is called and the reason is not passed.
    return if (renewal != null) {
        archive.renewSignature(companyId, invoice, reason, renewal) { xml ->
            FacturaeSigner.sign(xml, cert, secret, alias)
        }
    } else {
        archive.signed(companyId, invoice) { xml ->
            FacturaeSigner.sign(xml, cert, secret, alias)
        }
    }
}

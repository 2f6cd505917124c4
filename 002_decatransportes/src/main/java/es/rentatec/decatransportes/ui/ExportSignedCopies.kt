/*
 * Asks the picker for a destination, then checks it and copies the matching signed file on the IO
 * dispatcher. If no destination is chosen, nothing else runs.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicSignatureVersion
import es.rentatec.decatransportes.util.InvoiceElectronicArchive

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ExportSignedCopies(
    private val filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    private val name: String,
    private val index: Int,
    private val archive: InvoiceElectronicArchive,
    private val companyId: Long,
    private val invoice: PassengerInvoice,
    private val version: ElectronicSignatureVersion
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val destination = withContext(Dispatchers.IO) {
            // The suggested name counts from 1: name "F1" with index 0 gives "F1-firma-1.xsig".
            filePicker(
                ElectronicInvoiceFileKind.SIGNED,
                "$name-firma-${index + 1}.xsig"
            )
        }
        if (destination != null) {
            withContext(Dispatchers.IO) {
                // This runs before the archive status is read, so the copy only happens after it
                // returns.
                archive.requireExternalDestination(destination)
                // Revalida la versión justo antes de copiar.
                val checked = archive.status(companyId, invoice).signatures
                    .single { it.sha256 == version.sha256 }
                // The file comes from the re-read signature, not from version; single throws when
                // zero or several signatures share the hash, so no copy is made.
                copyElectronicArtifact(checked.file, destination)
            }
        }
    }
}

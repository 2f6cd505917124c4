/*
 * Asks the user where to save an invoice's unsigned XML, copies the archive's unsigned file there
 * on the IO dispatcher, and then sets a notice naming the invoice.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveUnsignedCopy(
    invoice: PassengerInvoice, filePicker: (ElectronicInvoiceFileKind, String) -> File?, number: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    notice: MutableState<String>,
) {
    // If the picker returns null, the function returns before any check or copy, and the notice
    // stays unchanged.
    val target = withContext(Dispatchers.IO) { filePicker(ElectronicInvoiceFileKind.XML, "$number.xml") } ?: return
    withContext(Dispatchers.IO) {
        // The destination check runs before the copy, inside the same IO block.
        archive.requireExternalDestination(target)
        copyElectronicArtifact(archive.unsigned(companyId, invoice), target)
    }
    // The notice is set only after the copy block has finished.
    notice.value = "Copia Facturae guardada. Se conserva la factura ${invoice.invoiceNumber}."
}

/*
 * Stores a manual presentation of an invoice on the IO dispatcher, then refreshes the shown
 * archive status, clears the entry state and ends with a notice to check the portal. Order
 * matters: refreshArchive runs only after the presentation call returns, so it reads the stored
 * result.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicInvoiceArchiveStatus
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recordManualPresentation(
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    selected: File,
    presentedOn: LocalDate,
    reference: String,
    signatureHash: String,
    archiveStatus: MutableState<ElectronicInvoiceArchiveStatus?>,
    recordingPresentation: MutableState<Boolean>,
    receipt: MutableState<File?>,
    receiptReference: MutableState<String>,
    notice: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        presentInvoice(archive, companyId, invoice, selected, presentedOn, reference, signatureHash)
    }
    // Reload the archive status so the new presentation shows up
    refreshArchive(archive, companyId, invoice, archiveStatus)
    // These are reset only on success, so if presentInvoice or the refresh throws, the entered
    // receipt and reference stay in place.
    recordingPresentation.value = false
    receipt.value = null
    receiptReference.value = ""
    notice.value = "Justificante registrado manualmente. Consulta en el portal la aceptación y el estado de la factura."
}

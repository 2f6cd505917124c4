/*
 * Asks the picker for a destination and exports the invoice's full bundle there, running both
 * steps on the IO dispatcher. The notice is set only after the export returns. A null pick does
 * nothing, and an export failure propagates without a notice.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveFullCopy(
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    notice: MutableState<String>
) {
    val target = withContext(Dispatchers.IO) {
        pickBundleFile(filePicker, name)
    }
    if (target != null) {
        withContext(Dispatchers.IO) {
            exportBundle(archive, companyId, invoice, target)
        }
        notice.value =
            "Copia completa guardada: Facturae, versiones firmadas, justificantes y sus huellas de integridad."
    }
}

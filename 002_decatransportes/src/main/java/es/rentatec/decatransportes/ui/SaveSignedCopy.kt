/*
 * Follows the same shape for the latest signed version: signedTargetFile picks the target and
 * copySignedVersion writes to it, both on the IO dispatcher.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveSignedCopy(
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    archive: InvoiceElectronicArchive,
    companyId: Long,
    invoice: PassengerInvoice,
    notice: MutableState<String>
) {
    val target = withContext(Dispatchers.IO) {
        signedTargetFile(filePicker, name)
    }
    // With a null target nothing is copied and notice keeps its previous value.
    if (target != null) {
        withContext(Dispatchers.IO) {
            copySignedVersion(archive, target, companyId, invoice)
        }
        notice.value = "Copia de la última versión firmada guardada."
    }
}

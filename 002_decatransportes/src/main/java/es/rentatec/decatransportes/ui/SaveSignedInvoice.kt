/*
 * Signs an invoice into the archive, copies the stored result to a user-chosen file and reports
 * the outcome through Compose state. Picking the file, signing and copying run on the IO
 * dispatcher. The state writes between those steps run on the caller's context. The target is
 * chosen before signing, so a null pick signs nothing.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicInvoiceArchiveStatus
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSignedInvoice(
    testDocument: Boolean,
    invoice: PassengerInvoice,
    secret: CharArray,
    filePicker: (ElectronicInvoiceFileKind, String) -> File?,
    name: String,
    renewing: MutableState<Boolean>,
    archive: InvoiceElectronicArchive,
    previousHash: String?,
    companyId: Long,
    reason: String,
    cert: File,
    keyAlias: String?,
    archiveStatus: MutableState<ElectronicInvoiceArchiveStatus?>,
    authorized: MutableState<Boolean>,
    renewalReason: MutableState<String>,
    notice: MutableState<String>
) {
    try {
        // This return still runs the finally block, so the password is cleared even when no target
        // is chosen.
        val target = withContext(Dispatchers.IO) { pickTargetFile(filePicker, name, renewing) } ?: return
        val stored = withContext(Dispatchers.IO) {
            signInvoiceArtifact(archive, target, previousHash, companyId, invoice, reason, cert, secret, keyAlias)
        }
    // If signing throws, this line and the resets below are skipped, so the renewal and
    // authorization flags stay as they were.
    refreshArchive(archive, companyId, invoice, archiveStatus)
    renewing.value = false
    authorized.value = false
    renewalReason.value = ""
    // The archive status has already been refreshed by this point, so it shows the new signature
    // even if this copy throws.
    withContext(Dispatchers.IO) { copyStoredArtifact(archive, target, stored) }
    notice.value =
        if (testDocument) "Firma de prueba guardada. No presentar como factura real."
        else "Versión firmada guardada para ${invoice.invoiceNumber}. Comprueba su validez oficial antes de presentarla."
    } finally {
        // The key password is wiped whether signing succeeded or not.
        secret.fill('\u0000')
    }
}

/** Where the signed copy is saved outside the archive; a renewal suggests its own name. */
private fun pickTargetFile(filePicker: (ElectronicInvoiceFileKind, String) -> File?, name: String, renewing: MutableState<Boolean>): File? =
    filePicker(ElectronicInvoiceFileKind.SIGNED, if (renewing.value) "$name-nueva-firma.xsig" else "$name.xsig")

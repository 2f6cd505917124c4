/*
 * Hosts the electronic-invoice dialog's state as Compose state and gives the dialog's actions a
 * shared way to run background work. Each action goes through operation, which uses a busy flag to
 * allow one coroutine at a time, clears old messages and turns failures into the error text.
 * refreshArchive reloads the invoice's archive status off the main thread and stores it back into
 * state. openPage turns a URL string into a URI for the supplied opener and reports any failure as
 * an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.ElectronicInvoiceArchiveStatus
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ElectronicInvoiceDialog(
    invoice: PassengerInvoice,
    model: AppModel,
    session: CompanySession,
    archive: InvoiceElectronicArchive,
    invokePortalSoap: InvoicePortalSoapInvoker,
    invokeReceiptSoap: ServiceSoapInvoker,
    generateRectification: (InvoiceElectronicArchiveEntry) -> GeneratedOfficialRectification,
    buildEarlyPersonalReceipt: EarlyPersonalReceiptBuilder,
    prepareRecipientRectification: RecipientRectificationPreparer,
    prepareCommissionerRectification: CommissionerRectificationPreparer,
    probeCommissioner: CompanyHealthProbe,
    openOfficialPage: (URI) -> Unit,
    onClose: () -> Unit
) {
    // The scope belongs to this composition, so its coroutines are cancelled when the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val companyId = session.id
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // Keyed on invoice.id, so a different invoice reloads its status. This first read runs during
    // composition, not on the IO dispatcher.
    var archiveStatus by remember(invoice.id) { mutableStateOf(archive.status(session.id, invoice)) }
    var certificate by remember { mutableStateOf<File?>(null) }
    var password by remember { mutableStateOf("") }
    var alias by remember { mutableStateOf("") }
    var advanced by remember { mutableStateOf(false) }
    var authorized by remember { mutableStateOf(false) }
    var renewing by remember { mutableStateOf(false) }
    var renewalReason by remember { mutableStateOf("") }
    var signatureHistory by remember { mutableStateOf(false) }
    // Also keyed on invoice.id and reset for a new invoice, while the unkeyed states keep their
    // values as long as the dialog stays composed.
    var recordingPresentation by remember(invoice.id) { mutableStateOf(false) }
    var receipt by remember { mutableStateOf<File?>(null) }
    var receiptReference by remember { mutableStateOf("") }
    var receiptDate by remember { mutableStateOf("") }
    var receiptSignatureHash by remember { mutableStateOf("") }
    var receiptHistory by remember { mutableStateOf(false) }
    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }

    fun setError(message: String) {
        error = message
    }

    fun setNotice(message: String) {
        notice = message
    }

    fun setStatus(value: ElectronicInvoiceArchiveStatus) {
        archiveStatus = value
    }

    // The archive is read on the IO dispatcher, and withContext then resumes on the caller's
    // dispatcher before the state is written.
    suspend fun refreshArchive() {
        setStatus(
            withContext(Dispatchers.IO) {
                archive.status(companyId, invoice)
            }
        )
    }

    // Runs one operation at a time; failures other than cancellation are shown as the error message.
    fun operation(fallback: String, operation: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (isBusy()) return
        setBusy(true)
        setError("")
        setNotice("")
        scope.launch {
            try {
                operation()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it never shows up as an error, and the finally block
                // still clears busy.
                throw e
            } catch (e: Exception) {
                // An exception whose message is null shows the fallback text.
                setError(e.message ?: fallback)
            } finally {
                setBusy(false)
            }
        }
    }

    fun openPage(url: String) {
        // runCatching covers both a malformed URL, which fails in the URI constructor, and a
        // failure inside openOfficialPage, and both show the same message.
        runCatching { openOfficialPage(URI(url)) }
            .onFailure {
                setError("No se pudo abrir el navegador. Inténtalo de nuevo desde el portal oficial.")
            }
    }

}

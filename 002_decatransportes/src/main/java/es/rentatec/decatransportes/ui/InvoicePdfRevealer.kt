/*
 * Builds the PDF for one invoice and then reveals that file on the desktop. The result is reported
 * through two shared Compose states: messageState holds the text and errorState flags an error.
 * The class is itself a suspending lambda with a CoroutineScope receiver, so it can be passed
 * straight to a coroutine launcher.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class InvoicePdfRevealer(
    private val invoice: PassengerInvoice,
    private val targetCompanyId: Long,
    private val api: DecaApiClient,
    private val token: String,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching also catches coroutine cancellation, so the failure branch rethrows
        // CancellationException instead of showing it as an error.
        runCatching {
            val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
            withContext(Dispatchers.IO) {
                // The reveal runs on the IO dispatcher, not the caller's context.
                DesktopFiles.revealFile(file)
            }
            // The warning from PDF creation becomes the block's result, so the success message can
            // show it.
            warning
        }.onSuccess { warning ->
            showInvoicePdfMessage(messageState, errorState, "Factura ${invoice.invoiceNumber} localizada en Descargas.", warning)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            showMessage(messageState, errorState, error.message ?: "No se pudo localizar el PDF.", true)
        }
    }
}

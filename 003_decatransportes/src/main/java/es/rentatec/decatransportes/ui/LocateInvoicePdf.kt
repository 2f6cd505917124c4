/*
 * Reveals an invoice's PDF for the user. The PDF is built through createInvoicePdf with the API
 * client and token, the resulting file goes to DesktopFiles.revealFile, and the outcome is written
 * to the shared message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the PDF without opening it and reveals it through DesktopFiles. Failures other than
 * cancellation become an error message, with fixed text used when the exception has none.
 */
private suspend fun locateInvoicePdf(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    runCatching {
        // The PDF is only revealed here, not opened. The returned pair holds the file first and an
        // email warning second.
        val pdf = createInvoicePdf(
            api = api,
            token = token,
            invoice = invoice,
            targetCompanyId = targetCompanyId,
            openAfterCreate = false
        )
        // The file is revealed on the IO dispatcher rather than in the caller's context.
        withContext(Dispatchers.IO) {
            DesktopFiles.revealFile(pdf.first)
        }
        // Only the warning is returned from the block, so it is what onSuccess receives.
        pdf.second
    }.onSuccess { emailWarning ->
        showInvoicePdfMessage(
            message = message,
            error = error,
            text = "Factura ${invoice.invoiceNumber} localizada en Descargas.",
            emailWarning = emailWarning
        )
    }.onFailure { locateError ->
        if (locateError is CancellationException) throw locateError
        showMessage(message, error, locateError.message ?: "No se pudo localizar el PDF.", true)
    }
}

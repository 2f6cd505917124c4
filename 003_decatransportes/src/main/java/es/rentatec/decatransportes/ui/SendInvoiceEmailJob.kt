/*
 * Builds the invoice PDF, then opens an email draft addressed to the customer with that PDF
 * attached. It reports success or failure in the shared message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendInvoiceEmailJob(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    runCatching {
        // The last flag is false here, whereas the PDF-opening job passes true. The file feeds the
        // draft, and the warning is kept for the success message.
        val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
        // The draft is opened on the IO dispatcher, so this work does not run on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            DesktopFiles.openEmailDraftWithAttachment(
                invoice.customerEmail,
                "Factura ${invoice.invoiceNumber} · ${invoice.issuerName}",
                "Hola ${invoice.customerName},\n\nAdjuntamos la factura ${invoice.invoiceNumber} por importe total de ${"%.2f".format(Locale("es", "ES"), invoice.totalAmount)} €.\n\nUn saludo,\n${invoice.issuerName}",
                file
            )
        }
        // The warning is the block's value, so onSuccess receives it. Any exception from PDF
        // creation or from opening the draft goes to onFailure instead, where a message-less error
        // falls back to a hint about an .eml mail handler.
        warning
    }.onSuccess { warning ->
        showInvoicePdfMessage(message, isError, "Correo preparado con la factura adjunta.", warning)
    }.onFailure { error ->
        showMessage(message, isError, "No se pudo preparar el correo: ${error.message ?: "revisa que Windows tenga una aplicación de correo asociada a .eml"}.", true)
    }
}

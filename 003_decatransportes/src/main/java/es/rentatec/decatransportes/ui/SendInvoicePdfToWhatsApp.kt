/*
 * Prepares an invoice PDF for sharing on WhatsApp. The PDF is created without being opened, copied
 * with copyInvoicePdfForWhatsApp on the IO dispatcher, and then success (with any email warning)
 * or failure is reported through the shared message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendInvoicePdfToWhatsApp(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    runCatching {
        val pdf = createInvoicePdf(
            api = api,
            token = token,
            invoice = invoice,
            targetCompanyId = targetCompanyId,
            openAfterCreate = false
        )
        withContext(Dispatchers.IO) {
            copyInvoicePdfForWhatsApp(invoice, pdf.first)
        }
        // Only the second element, the email warning, is returned from the block, and onSuccess
        // shows it next to the paste hint.
        pdf.second
    }.onSuccess { emailWarning ->
        showInvoicePdfMessage(
            message = message,
            error = error,
            text = "WhatsApp abierto. El PDF está copiado: pégalo en el chat con Ctrl+V si no aparece automáticamente.",
            emailWarning = emailWarning
        )
    }.onFailure { sendError ->
        showMessage(message, error, sendError.message ?: "No se pudo preparar WhatsApp.", true)
    }
}

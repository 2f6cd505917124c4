/*
 * Prepares an email carrying an invoice PDF: the PDF is generated without opening it, then handed
 * to emailDraftAttachment, and success or failure is written to the shared message and error
 * states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendInvoiceEmail(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    runCatching {
        val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, open = false)
        // Runs the draft call on Dispatchers.IO instead of the caller's dispatcher.
        withContext(Dispatchers.IO) {
            emailDraftAttachment(invoice, file)
        }
        // Only the warning leaves the block, and the File returned by the draft call is dropped.
        warning
    }.onSuccess { warning ->
        showInvoicePdfMessage(
            messageState,
            errorState,
            "Correo preparado con la factura adjunta.",
            warning
        )
    }.onFailure { error ->
        showMessage(
            messageState,
            errorState,
            "No se pudo preparar el correo: ${error.message ?: "revisa que Windows tenga una aplicación de correo asociada a .eml"}.",
            isError = true
        )
    }
}

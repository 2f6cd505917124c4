/*
 * Builds a PDF for the invoice, opens an email draft with that file attached, and writes the
 * outcome into the two Compose states passed in.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendInvoiceEmail(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    // runCatching wraps both the PDF creation and the draft, so a failure in either step ends in
    // onFailure.
    val result = runCatching {
        val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
        // The draft is opened on the IO dispatcher, which keeps file and process work off the
        // calling thread.
        withContext(Dispatchers.IO) {
            openEmailDraft(invoice, file)
        }
        // The warning from createInvoicePdf becomes the success value handed to
        // showInvoicePdfMessage.
        warning
    }
    result
        .onSuccess {
            showInvoicePdfMessage(messageState, errorState, "Correo preparado con la factura adjunta.", it)
        }
        .onFailure {
            // An exception with no message falls back to a hint about a mail app for .eml files.
            showMessage(messageState, errorState, "No se pudo preparar el correo: ${it.message ?: "revisa que Windows tenga una aplicación de correo asociada a .eml"}.", true)
        }
}

/*
 * Builds a PDF for the invoice, opens WhatsApp for the customer's phone with a prefilled Spanish
 * text and the file, and writes the outcome into the two Compose states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.DesktopFiles
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendWhatsAppInvoice(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    val result = runCatching {
        // The PDF is built first, so WhatsApp is only opened once the file exists.
        val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
        withContext(Dispatchers.IO) {
            // The total is formatted with the es-ES locale, so 1234.5 becomes "1234,50" with a
            // comma decimal and no grouping.
            DesktopFiles.openWhatsApp(
                invoice.customerPhone,
                "Hola. Te enviamos la factura ${invoice.invoiceNumber} de ${invoice.issuerName}. Total: ${"%.2f".format(Locale("es", "ES"), invoice.totalAmount)} €. El PDF queda copiado para pegarlo en el chat.",
                file
            )
        }
        // Returning the warning makes it the value passed to showInvoicePdfMessage on success.
        warning
    }
    result
        .onSuccess {
            showInvoicePdfMessage(
                messageState,
                errorState,
                "WhatsApp abierto. El PDF está copiado: pégalo en el chat con Ctrl+V si no aparece automáticamente.",
                it
            )
        }
        .onFailure {
            // The exception message is shown as it stands, with a generic text only when the
            // message is null.
            showMessage(messageState, errorState, it.message ?: "No se pudo preparar WhatsApp.", true)
        }
}

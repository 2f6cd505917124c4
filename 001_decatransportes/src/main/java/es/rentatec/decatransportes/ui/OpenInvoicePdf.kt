/*
 * Generates and opens an invoice PDF through createInvoicePdf and reports the outcome to the
 * shared message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice

private suspend fun openInvoicePdf(
    api: DecaApiClient,
    token: String,
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // The result is destructured, keeping only the render warning, which showInvoicePdfMessage
    // receives with the success text.
    runCatching { createInvoicePdf(api, token, invoice, targetCompanyId, true) }
        .onSuccess { (_, renderWarning) -> showInvoicePdfMessage(message, error, "Factura ${invoice.invoiceNumber} abierta.", renderWarning) }
        .onFailure {
            // Any thrown exception ends here as an error message; a null message falls back to
            // fixed text.
            showMessage(message, error, it.message ?: "No se pudo generar el PDF.", true)
        }
}

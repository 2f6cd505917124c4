/*
 * Generates an invoice PDF with opening enabled and reports the outcome by writing text and an
 * error flag into the shared Compose state holders.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice

private suspend fun openInvoicePdf(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    // runCatching sends any exception from PDF generation to the failure branch, where a null
    // message falls back to a generic Spanish error.
    runCatching {
        // The generated file is ignored; only the warning shapes the success message.
        createInvoicePdf(api, token, invoice, targetCompanyId, open = true)
    }.onSuccess { (_, warning) ->
        showInvoicePdfMessage(
            messageState,
            errorState,
            "Factura ${invoice.invoiceNumber} abierta.",
            warning
        )
    }.onFailure { error ->
        showMessage(messageState, errorState, error.message ?: "No se pudo generar el PDF.", isError = true)
    }
}

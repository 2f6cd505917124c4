/*
 * Generates the invoice PDF through the API and reports the result in the two shared UI states. On
 * success it shows a confirmation plus any warning. On failure it shows the exception message, or
 * a fixed fallback text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice

private suspend fun openInvoicePdfJob(
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    api: DecaApiClient,
    token: String,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    runCatching {
        // The call returns a pair, and only its second part, the warning, is used afterwards.
        createInvoicePdf(api, token, invoice, targetCompanyId, true)
    }.onSuccess { (_, warning) ->
        showInvoicePdfMessage(message, isError, "Factura ${invoice.invoiceNumber} abierta.", warning)
    }.onFailure { error ->
        showMessage(message, isError, error.message ?: "No se pudo generar el PDF.", true)
    }
}

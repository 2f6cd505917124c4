package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadInvoicePdf(
    api: DecaApiClient,
    token: String,
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // Failures from PDF creation or copying end up in onFailure and are shown as an error message
    // instead of propagating; cancellation is rethrown.
    runCatching {
        val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
        // Only the copy is moved to the IO dispatcher here.
        withContext(Dispatchers.IO) { copyToDownloads(file) }
        warning
    }.onSuccess { warning ->
        showInvoicePdfMessage(
            message,
            error,
            "Factura ${invoice.invoiceNumber} localizada en Descargas.",
            warning,
        )
    }.onFailure { problem ->
        if (problem is CancellationException) throw problem
        showMessage(message, error, problem.message ?: "No se pudo localizar el PDF.", true)
    }
}

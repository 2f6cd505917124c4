/*
 * Builds an invoice PDF and copies it so it can be pasted into WhatsApp. The outcome is reported
 * through shared Compose message and error states. It has the same suspending-lambda shape as the
 * other invoice actions, so a coroutine launcher can run it directly.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WhatsAppInvoiceSender(
    private val invoice: PassengerInvoice,
    private val targetCompanyId: Long,
    private val api: DecaApiClient,
    private val token: String,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // If PDF creation throws, nothing is copied and the error's message, or the fallback
            // text, is shown as an error.
            val (file, warning) = createInvoicePdf(api, token, invoice, targetCompanyId, false)
            withContext(Dispatchers.IO) {
                // Copying the file runs on the IO dispatcher.
                copyPdfForWhatsApp(invoice, file)
            }
            // The creation warning is returned so the success message can include it.
            warning
        }.onSuccess { warning ->
            showInvoicePdfMessage(
                messageState,
                errorState,
                "WhatsApp abierto. El PDF está copiado: pégalo en el chat con Ctrl+V si no aparece automáticamente.",
                warning
            )
        }.onFailure { error ->
            showMessage(messageState, errorState, error.message ?: "No se pudo preparar WhatsApp.", true)
        }
    }
}

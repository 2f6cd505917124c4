package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.PassengerPdfDocuments
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Builds the invoice PDF on the IO dispatcher; a failed logo download only yields a warning.
private suspend fun createInvoicePdf(
    api: DecaApiClient,
    token: String,
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    open: Boolean
): Pair<File, String?> = withContext(Dispatchers.IO) {
    val logoResult = runCatching { api.companyDocumentLogo(token, targetCompanyId) }
    val file = PassengerPdfDocuments.createInvoice(
        invoice,
        open,
        logoResult.getOrNull()
    )
    val warning = logoResult.exceptionOrNull()?.let {
        "El PDF se ha generado sin logotipo porque no se pudo cargar el de la empresa. ${it.message.orEmpty()} Puedes volver a abrirlo desde Facturación."
    }
    file to warning
}

private fun showInvoicePdfMessage(
    message: MutableState<String>,
    error: MutableState<Boolean>,
    success: String,
    warning: String?
) {
    // For example, success "Factura lista." with warning "W" becomes "Factura lista. W", flagged
    // as an error.
    showMessage(
        message,
        error,
        success + warning?.let { " $it" }.orEmpty(),
        warning != null
    )
}

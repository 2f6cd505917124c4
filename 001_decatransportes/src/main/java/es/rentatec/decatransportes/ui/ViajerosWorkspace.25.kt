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

private fun exportQuote(
    company: CompanyAccess,
    token: String,
    session: SessionPayload,
    scope: CoroutineScope,
    quoteExportBusy: MutableState<Boolean>,
    quoteExportJob: MutableState<Job?>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    quoteServicesPreview: MutableState<List<PassengerService>>,
    quoteProfilePreview: MutableState<PassengerBillingProfile>,
    quoteCustomerPreview: MutableState<PassengerClient?>,
    quoteExportError: MutableState<String?>,
    api: DecaApiClient,
    quotePreview: MutableState<PassengerService?>,
    quoteDelivery: MutableState<QuoteDeliveryPreview?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    service: PassengerService,
    options: PassengerQuoteOptions
) {
    // A second request is ignored while the busy flag is set or a previous job is still active;
    // the flag is set synchronously below, before the coroutine starts.
    if (quoteExportBusy.value || quoteExportJob.value?.isActive == true) return
    val exportCompany = company
    val exportToken = token
    val quoteIdentity = Triple(exportCompany.companyId, session.account.id, exportToken)
    // Only export for the company, account and token currently shown.
    if (quoteIdentity != currentQuoteIdentity.value) return
    // Snapshots are taken before launching so edits made to the previews during the export cannot
    // change the PDF or the delivery preview built from the same data.
    val snapshotService = service.copy()
    val snapshotServices = quoteServicesPreview.value.toList()
    val snapshotProfile = quoteProfilePreview.value.copy()
    val snapshotClient = quoteCustomerPreview.value?.copy()
    quoteExportBusy.value = true
    quoteExportError.value = null
    quoteExportJob.value = scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                buildQuotePdf(
                    service = snapshotService,
                    serviceGroup = snapshotServices,
                    company = exportCompany,
                    customer = snapshotClient,
                    billingProfile = snapshotProfile,
                    options = options,
                    api = api,
                    token = exportToken
                )
            }
            // Discard the result if the workspace switched identity meanwhile.
            if (quoteIdentity != currentQuoteIdentity.value) return@launch
            quotePreview.value = null
            // The delivery phone falls back to the service contact phone when the client has none
            // or it is blank.
            quoteDelivery.value = QuoteDeliveryPreview(
                snapshotService,
                result.first,
                snapshotClient?.email.orEmpty(),
                snapshotClient?.phone.orEmpty().ifBlank { snapshotService.contactPhone },
                exportCompany.legalName,
                snapshotServices
            )
            val saved = "Presupuesto PDF guardado en Descargas: ${result.first.name}. Listo para revisar y adjuntar al cliente."
            // A null logo warning is dropped, and its presence marks the message as an error.
            showMessage(
                message,
                error,
                listOfNotNull(saved, result.second).joinToString(separator = " "),
                result.second != null
            )
        } catch (failure: CancellationException) {
            // Rethrown before the general catch so a cancelled export is not reported as a
            // failure; the finally block still resets the busy state.
            throw failure
        } catch (failure: Exception) {
            // A failure is shown only if the company, account and token are still the ones the
            // export started with.
            if (quoteIdentity == currentQuoteIdentity.value) {
                quoteExportError.value = failure.message ?: "No se pudo crear el presupuesto PDF. Revisa los datos y vuelve a intentarlo."
            }
        } finally {
            quoteExportBusy.value = false
            quoteExportJob.value = null
        }
    }
}

/*
 * Helpers for the passenger workspace that write into Compose state holders passed in by the
 * caller and build invoice and quote PDFs. The flag setters and showMessage only assign values, so
 * the caller owns all state. createInvoicePdf loads the company logo on the IO dispatcher and
 * turns a failed load into a warning, which showInvoicePdfMessage or exportQuote appends to the
 * success text and flags as an error. exportQuote snapshots the quote preview state, builds the
 * PDF in a coroutine, and publishes the result only if the company, account and token triple still
 * matches the current identity.
 */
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

private fun setDirectorySyncWarningShown(directorySyncWarningShownDelegate: MutableState<Boolean>, value: Boolean) {
    directorySyncWarningShownDelegate.value = value
}

private fun isServicesSyncWarningShown(servicesSyncWarningShownDelegate: MutableState<Boolean>): Boolean =
    servicesSyncWarningShownDelegate.value

private fun setServicesSyncWarningShown(servicesSyncWarningShownDelegate: MutableState<Boolean>, value: Boolean) {
    servicesSyncWarningShownDelegate.value = value
}

/**
 * isError defaults to false, so a plain success call also clears any earlier error flag.
 */
private fun showMessage(message: MutableState<String?>, error: MutableState<Boolean>, text: String, isError: Boolean = false) {
    message.value = text
    error.value = isError
}

private suspend fun createInvoicePdf(
    api: DecaApiClient,
    token: String,
    invoice: PassengerInvoice,
    targetCompanyId: Long,
    open: Boolean,
): Pair<File, String?> = withContext(Dispatchers.IO) {
    // runCatching keeps a logo failure from aborting the PDF, and the document is then created
    // with a null logo.
    val logo = runCatching { api.companyDocumentLogo(token, targetCompanyId) }
    val file = PassengerPdfDocuments.createInvoice(invoice, open, logo.getOrNull())
    // A warning exists only when the logo load failed, and the exception message is inserted as
    // empty text when it is null.
    val logoWarning = logo.exceptionOrNull()?.let { error ->
        "El PDF se ha generado sin logotipo porque no se pudo cargar el de la empresa. " +
            "${error.message.orEmpty()} " +
            "Puedes volver a abrirlo desde Facturación."
    }
    file to logoWarning
}

private fun showInvoicePdfMessage(
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    success: String,
    logoWarning: String?,
) {
    // For example, success "A" with a null warning shows "A" as a non-error, while a warning "W"
    // gives "A W" with the error flag set.
    showMessage(
        message,
        error,
        listOfNotNull(success, logoWarning).joinToString(" "),
        isError = logoWarning != null,
    )
}

private fun exportQuote(
    company: CompanyAccess,
    token: String,
    initialSession: SessionPayload,
    scope: CoroutineScope,
    quoteExportBusyDelegate: MutableState<Boolean>,
    quoteExportJobDelegate: MutableState<Job?>,
    currentQuoteIdentityDelegate: State<Triple<Long, Long, String>>,
    quoteServicesPreviewDelegate: MutableState<List<PassengerService>>,
    quoteProfilePreviewDelegate: MutableState<PassengerBillingProfile>,
    quoteCustomerPreviewDelegate: MutableState<PassengerClient?>,
    quoteExportErrorDelegate: MutableState<String?>,
    api: DecaApiClient,
    quotePreviewDelegate: MutableState<PassengerService?>,
    quoteDeliveryDelegate: MutableState<QuoteDeliveryPreview?>,
    messageDelegate: MutableState<String?>,
    errorDelegate: MutableState<Boolean>,
    service: PassengerService,
    options: PassengerQuoteOptions,
) {
    // Either a busy flag or a still-active earlier job blocks a second export, so double taps
    // start only one job.
    if (quoteExportBusyDelegate.value) return
    val previousExportJob = quoteExportJobDelegate.value
    if (previousExportJob?.isActive == true) return
    // Only export for the company, account and token the preview was built for.
    val quoteIdentity = Triple(company.companyId, initialSession.account.id, token)
    if (quoteIdentity != currentQuoteIdentityDelegate.value) return
    // Copies are taken before launching so that edits to the preview state during the build do not
    // change the exported quote.
    val quoteService = service.copy()
    val quoteServices = quoteServicesPreviewDelegate.value.toList()
    val quoteProfile = quoteProfilePreviewDelegate.value.copy()
    val quoteCustomer = quoteCustomerPreviewDelegate.value?.copy()
    // Busy is set and the old error cleared before launching, and the finally block below undoes
    // the busy flag.
    quoteExportBusyDelegate.value = true
    quoteExportErrorDelegate.value = null
    quoteExportJobDelegate.value = scope.launch {
        try {
            val (file, logoWarning) = withContext(Dispatchers.IO) {
                createQuotePdf(
                    service = quoteService,
                    otherServices = quoteServices,
                    company = company,
                    customer = quoteCustomer,
                    profile = quoteProfile,
                    options = options,
                    api = api,
                    token = token,
                )
            }
            // The session may have changed while the PDF was being built.
            if (quoteIdentity != currentQuoteIdentityDelegate.value) return@launch
            // The quote preview is closed and replaced by the delivery preview. The contact phone
            // falls back to the service's own phone when the customer is null or their phone is
            // blank.
            quotePreviewDelegate.value = null
            quoteDeliveryDelegate.value =
                QuoteDeliveryPreview(
                    service = quoteService,
                    file = file,
                    recipient = quoteCustomer?.email.orEmpty(),
                    contactPhone = quoteCustomer?.phone.orEmpty().ifBlank { quoteService.contactPhone },
                    companyName = company.legalName,
                    otherServices = quoteServices,
                )
            showMessage(
                messageDelegate,
                errorDelegate,
                listOfNotNull("Presupuesto PDF guardado en Descargas: ${file.name}. Listo para revisar y adjuntar al cliente.", logoWarning).joinToString(" "),
                isError = logoWarning != null,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being shown as an export error,
            // and finally still runs.
            throw error
        } catch (error: Exception) {
            // Errors are only shown for the identity that started the export, so a stale job does
            // not overwrite the new session's state.
            if (quoteIdentity == currentQuoteIdentityDelegate.value) {
                quoteExportErrorDelegate.value =
                    error.message ?: "No se pudo crear el presupuesto PDF. Revisa los datos y vuelve a intentarlo."
            }
        } finally {
            // This runs on success, failure and cancellation, so a new export is always possible
            // afterwards.
            quoteExportBusyDelegate.value = false
            quoteExportJobDelegate.value = null
        }
    }
}

/*
 * Loads a company's billing workspace from the API off the main thread and copies each part of the
 * reply into Compose state holders that the caller supplies. The busy flag brackets the request.
 * On success every holder is replaced and a confirmation is shown. On failure the earlier values
 * stay and only the message and error flag change. A cancellation exception is rethrown, so the
 * busy reset below is not reached in that case.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.BillingEdition
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.VerifactuCapability
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshBilling(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<BillingEdition?>,
    billingReadyCompanyId: MutableLongState,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        // The request runs on the IO dispatcher, and runCatching wraps its result or exception so
        // that exactly one of the handlers below runs.
        withContext(Dispatchers.IO) { api.invoiceData(token, company.companyId) }
    }.onSuccess { data ->
        billingProfile.value = data.profile
        // All holders are overwritten together from one reply, so the profile, the invoice list,
        // the series and the capability flags always come from the same response.
        invoices.value = data.invoices
        billingSafeInvoiceRetry.value = data.safeInvoiceRetry
        electronicInvoiceApiVersion.intValue = data.electronicInvoiceApiVersion
        billingWorkspaceApiVersion.intValue = data.billingWorkspaceApiVersion
        billingInvoiceSeries.value = data.invoiceSeries
        verifactuCapability.value = data.verifactuCapability
        billingEdition.value = data.billingEdition
        // The loaded company id is recorded only on success. After a failure it still names
        // whatever company was last loaded successfully, or the caller's initial value.
        billingReadyCompanyId.longValue = company.companyId
        messageState.value = "Facturación actualizada."
        errorState.value = false
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // The exception's own message is shown when it has one; a null message falls back to the
        // fixed text.
        messageState.value = error.message ?: "No se pudo actualizar la facturación."
        errorState.value = true
    }
    // Every failure other than cancellation is caught, so busy is cleared after either outcome.
    busy.value = false
}

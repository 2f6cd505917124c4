/*
 * Loads the billing data for the selected company on the IO dispatcher, copies every field of the
 * result into Compose state holders and then posts a message through showMessage. The state is
 * written only on success, so a failed load leaves the previous company's profile, invoices and
 * series in place. busy is raised before the request starts and lowered once the result has been
 * handled.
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

private suspend fun refreshBillingAfterCompanyChange(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    billingProfile: MutableState<PassengerBillingProfile>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<BillingEdition>,
    billingReadyCompanyId: MutableLongState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    // Any Throwable other than cancellation becomes an error message, so busy is reset below on both outcomes.
    runCatching {
        withContext(Dispatchers.IO) {
            // The request uses only the token and the company id, so the same company id is
            // recorded below once the data arrives.
            api.invoiceData(token, company.companyId)
        }
    }.onSuccess { data ->
        billingProfile.value = data.profile
        invoices.value = data.invoices
        billingSafeInvoiceRetry.value = data.safeInvoiceRetry
        electronicInvoiceApiVersion.intValue = data.electronicInvoiceApiVersion
        billingWorkspaceApiVersion.intValue = data.billingWorkspaceApiVersion
        billingInvoiceSeries.value = data.invoiceSeries
        verifactuCapability.value = data.verifactuCapability
        billingEdition.value = data.billingEdition
        // This is written only after a successful load, so it names the company whose data now
        // fills the state above. After a failure it keeps its earlier value.
        billingReadyCompanyId.longValue = company.companyId
        showMessage(message, error, "Facturación actualizada.")
    }.onFailure { cause ->
        if (cause is CancellationException) throw cause
        // The exception text is shown when it has one, and the fixed Spanish text is shown
        // otherwise. The trailing true is the only difference from the success call.
        showMessage(message, error, cause.message ?: "No se pudo actualizar la facturación.", true)
    }
    busy.value = false
}

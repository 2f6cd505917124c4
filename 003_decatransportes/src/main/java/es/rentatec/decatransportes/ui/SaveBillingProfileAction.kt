/*
 * Saves a company's billing profile through the API client and loads the server's response into
 * the caller's Compose state. While the request runs, the busy flag is raised. On success, every
 * field of the response replaces the matching state holder and a confirmation is shown. On
 * failure, the state is left untouched and an error text is shown through showMessage.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.BillingEdition
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.VerifactuCapability
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveBillingProfileAction(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    profile: PassengerBillingProfile,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<BillingEdition?>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // The flag is cleared at the end whatever the outcome, because runCatching captures any thrown
    // exception instead of letting it escape.
    busy.value = true
    runCatching {
        // The blocking API call runs on Dispatchers.IO, so it does not hold the caller's
        // dispatcher while the request is in flight.
        withContext(Dispatchers.IO) { api.saveInvoiceProfile(token, company.companyId, profile) }
    }.onSuccess {
        // The response refreshes the whole billing workspace, not just the profile: invoices,
        // series, API versions, Verifactu capability and edition are all replaced.
        billingProfile.value = it.profile
        invoices.value = it.invoices
        billingSafeInvoiceRetry.value = it.safeInvoiceRetry
        electronicInvoiceApiVersion.intValue = it.electronicInvoiceApiVersion
        billingWorkspaceApiVersion.intValue = it.billingWorkspaceApiVersion
        billingInvoiceSeries.value = it.invoiceSeries
        verifactuCapability.value = it.verifactuCapability
        billingEdition.value = it.billingEdition
        showMessage(message, error, "Datos fiscales y de facturación guardados.")
    }.onFailure { showMessage(message, error, it.message ?: "No se pudieron guardar los datos fiscales.", true) }
    // This line runs after either branch, so the busy flag is lowered on both success and failure.
    busy.value = false
}

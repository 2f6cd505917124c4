/*
 * Saves a passenger billing profile for one company and copies the server's reply into Compose
 * state holders. The request runs on the IO dispatcher inside runCatching. On success the billing
 * holders passed in are replaced from the response and a confirmation is shown. On failure an
 * error message is shown instead, and the busy flag is set before the request and cleared after
 * either branch.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.saveBillingData(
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
    billingEdition: MutableState<BillingEdition>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    // runCatching turns an exception from the request into the onFailure branch instead of letting
    // it escape, so execution still reaches the reset of busy below.
    runCatching { withContext(Dispatchers.IO) { api.saveInvoiceProfile(token, company.companyId, profile) } }
        .onSuccess {
            // State is taken from the save response, not from the submitted profile, so the
            // invoices, series, Verifactu capability and API versions are all refreshed by the
            // same call.
            billingProfile.value = it.profile
            invoices.value = it.invoices
            billingSafeInvoiceRetry.value = it.safeInvoiceRetry
            electronicInvoiceApiVersion.intValue = it.electronicInvoiceApiVersion
            billingWorkspaceApiVersion.intValue = it.billingWorkspaceApiVersion
            billingInvoiceSeries.value = it.invoiceSeries
            verifactuCapability.value = it.verifactuCapability
            billingEdition.value = it.billingEdition
            showMessage(message, error, "Datos fiscales y de facturación guardados.")
        }
        .onFailure {
            // Falls back to a fixed text when the exception has no message; the trailing true
            // marks the message as an error.
            showMessage(message, error, it.message ?: "No se pudieron guardar los datos fiscales.", true)
        }
    busy.value = false
}

/*
 * Saves a passenger billing profile off the main thread and, on success, copies the returned data
 * into the screen's Compose state holders. busy is raised for the whole request, each returned
 * field then replaces its state, and message plus error report the outcome.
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

private suspend fun saveBillingData(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    profile: PassengerBillingProfile,
    billingProfile: MutableState<PassengerBillingProfile>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability>,
    billingEdition: MutableState<BillingEdition>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // Set before the request so the UI can show work in progress; reset at the end after both
    // success and failure.
    busy.value = true
    runCatching {
        // The network call runs on the IO dispatcher, while the state writes below run back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            saveBillingDataRequest(api, token, company, profile)
        }
    }.onSuccess { result ->
        billingProfile.value = result.profile
        // The save result also carries the refreshed invoices, series, API versions and capability
        // data, which replace the earlier values wholesale.
        invoices.value = result.invoices
        billingSafeInvoiceRetry.value = result.safeInvoiceRetry
        electronicInvoiceApiVersion.intValue = result.electronicInvoiceApiVersion
        billingWorkspaceApiVersion.intValue = result.billingWorkspaceApiVersion
        billingInvoiceSeries.value = result.invoiceSeries
        verifactuCapability.value = result.verifactuCapability
        billingEdition.value = result.billingEdition
        showMessage(message, error, "Datos fiscales y de facturación guardados.")
    }.onFailure {
        // Failures leave every state untouched and show the exception text, or a fixed fallback
        // when it has none.
        showMessage(message, error, it.message ?: "No se pudieron guardar los datos fiscales.", true)
    }
    busy.value = false
}

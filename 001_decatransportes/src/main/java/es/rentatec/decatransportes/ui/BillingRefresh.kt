/*
 * Fetches passenger billing data for one company through the API client on the IO dispatcher and
 * copies each returned field into state holders supplied by the caller. The busy flag is raised
 * before the request and cleared after it on both paths. A successful load replaces the profile,
 * invoices, series, capability and API versions, then marks the company as billing-ready; a
 * failure leaves all of them as they were and only sets an error message.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshBilling(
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
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    busy.value = true
    // Any exception from the request lands in onFailure instead of propagating, so busy is still
    // reset below.
    runCatching {
        withContext(Dispatchers.IO) {
            api.getPassengerBillingData(
                passengerToken = token,
                taxId = company.taxId,
            )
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
        // Set only on success, after the data fields, so it names the company whose billing data
        // now fills the state.
        billingReadyCompanyId.longValue = company.companyId
        message.value = "Facturación actualizada."
        isError.value = false
    }.onFailure { error ->
        message.value = error.message ?: "No se pudo actualizar la facturación."
        isError.value = true
    }
    busy.value = false
}

/*
 * Sends a paid-or-pending change for one invoice to the API on the IO dispatcher. From the reply
 * it replaces the same billing state holders that refreshBilling fills, so the screen shows the
 * server's updated workspace rather than a locally edited copy. It leaves the loaded-company id
 * untouched. Any failure keeps the previous state and sets the message and error flag.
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

suspend fun setInvoicePaidStatus(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    invoice: PassengerInvoice,
    paid: Boolean,
    billingProfile: MutableState<PassengerBillingProfile?>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingSafeInvoiceRetry: MutableState<Boolean>,
    electronicInvoiceApiVersion: MutableIntState,
    billingWorkspaceApiVersion: MutableIntState,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    verifactuCapability: MutableState<VerifactuCapability?>,
    billingEdition: MutableState<BillingEdition?>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // The company id scopes the change, and the invoice id with the paid flag identify it.
            api.updateInvoicePaidStatus(token, company.companyId, invoice.id, paid)
        }
    }.onSuccess { data ->
        billingProfile.value = data.profile
        // The whole list comes from the reply, so the toggled invoice shows its new status only
        // through the server's data.
        invoices.value = data.invoices
        billingSafeInvoiceRetry.value = data.safeInvoiceRetry
        electronicInvoiceApiVersion.intValue = data.electronicInvoiceApiVersion
        billingWorkspaceApiVersion.intValue = data.billingWorkspaceApiVersion
        billingInvoiceSeries.value = data.invoiceSeries
        verifactuCapability.value = data.verifactuCapability
        billingEdition.value = data.billingEdition
        // The text uses the invoiceNumber of the invoice passed in, and paid = false selects the
        // pending wording.
        messageState.value = if (paid) "Factura ${invoice.invoiceNumber} marcada como cobrada." else "Factura ${invoice.invoiceNumber} marcada como pendiente."
        errorState.value = false
    }.onFailure { error ->
        messageState.value = error.message ?: "No se pudo actualizar el estado de cobro."
        errorState.value = true
    }
    // Any failure is caught, so busy is cleared after both outcomes.
    busy.value = false
}

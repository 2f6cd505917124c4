/*
 * Marks a passenger invoice as paid or pending through fetchPassengerBillingData on the IO
 * dispatcher, then replaces the billing state with the data that call returns. The confirmation
 * message is chosen by the paid flag, and any failure ends in an error message instead.
 * runCatching here has no special case for cancellation, so a cancelled request also reaches the
 * message branch.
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

private suspend fun refreshInvoicePaidState(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    invoice: PassengerInvoice,
    paid: Boolean,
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
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // The whole billing snapshot comes back from this call, so every state holder below is
            // replaced from it. The one changed invoice is not patched in the list.
            fetchPassengerBillingData(api, token, company, invoice, paid)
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
        // The text follows the requested flag, not a returned field. paid = true gives "marcada
        // como cobrada" and false gives "marcada como pendiente", each with invoice.invoiceNumber.
        showMessage(
            message,
            error,
            if (paid) "Factura ${invoice.invoiceNumber} marcada como cobrada."
            else "Factura ${invoice.invoiceNumber} marcada como pendiente."
        )
    }.onFailure { cause ->
        showMessage(message, error, cause.message ?: "No se pudo actualizar el estado de cobro.", true)
    }
    // Both branches fall through to here, because runCatching has already absorbed the failure.
    busy.value = false
}

/*
 * Marks one invoice as paid or pending through the API, then copies the billing snapshot the
 * server returns into the screen's state holders and shows a confirmation. The busy flag is raised
 * before the call and lowered after it, whether the call succeeds or fails. Errors become an error
 * message instead of an exception.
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

internal suspend fun updateInvoicePaid(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    invoice: PassengerInvoice,
    paid: Boolean,
    profileState: MutableState<PassengerBillingProfile>,
    invoicesState: MutableState<List<PassengerInvoice>>,
    safeRetryState: MutableState<Boolean>,
    electronicInvoiceApiVersionState: MutableIntState,
    billingWorkspaceApiVersionState: MutableIntState,
    invoiceSeriesState: MutableState<List<InvoiceSeries>>,
    verifactuCapabilityState: MutableState<VerifactuCapability>,
    billingEditionState: MutableState<BillingEdition>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    setBusy(busy, true)
    // The network call runs on the IO dispatcher, and runCatching sends anything thrown to the
    // onFailure branch, so it does not reach the caller.
    runCatching { withContext(Dispatchers.IO) { api.setInvoicePaid(token, company.companyId, invoice.id, paid) } }
        .onSuccess { loaded ->
            setBillingProfile(profileState, loaded.profile)
            // The whole list is replaced with the server's list instead of updating only the
            // changed invoice locally.
            setInvoices(invoicesState, loaded.invoices)
            setSafeInvoiceRetry(safeRetryState, loaded.safeInvoiceRetry)
            setElectronicInvoiceApiVersion(electronicInvoiceApiVersionState, loaded.electronicInvoiceApiVersion)
            setBillingWorkspaceApiVersion(billingWorkspaceApiVersionState, loaded.billingWorkspaceApiVersion)
            setBillingInvoiceSeries(invoiceSeriesState, loaded.invoiceSeries)
            setVerifactuCapability(verifactuCapabilityState, loaded.verifactuCapability)
            setBillingEdition(billingEditionState, loaded.billingEdition)
            // The text follows the requested value: paid=false gives the "pendiente" wording.
            showMessage(
                message,
                error,
                if (paid) "Factura ${invoice.invoiceNumber} marcada como cobrada." else "Factura ${invoice.invoiceNumber} marcada como pendiente.",
            )
        }
        .onFailure { problem -> showMessage(message, error, problem.message ?: "No se pudo actualizar el estado de cobro.", true) }
    // This runs after either branch, because runCatching keeps a failure from skipping it.
    setBusy(busy, false)
}

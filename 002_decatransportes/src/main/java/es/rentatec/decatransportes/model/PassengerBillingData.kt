/*
 * Groups a passenger billing profile, its invoices, series and billing capability fields into one
 * record.
 */
package es.rentatec.decatransportes.model

import es.rentatec.decatransportes.api.BillingEdition
import es.rentatec.decatransportes.api.VerifactuCapability

/**
 * Every field has a default, so PassengerBillingData() gives no invoices, version fields of 0 and
 * billingEdition from BillingEdition.unavailable().
 */
data class PassengerBillingData(
    val profile: PassengerBillingProfile = PassengerBillingProfile(),
    val invoices: List<PassengerInvoice> = emptyList(),
    val safeInvoiceRetry: Boolean = false,
    val electronicInvoiceApiVersion: Int = 0,
    val verifactuApiVersion: Int = 0,
    val verifactuEnabled: Boolean = false,
    val verifactuEnvironment: String = "disabled",
    val verifactuCapability: VerifactuCapability? = null,
    val billingWorkspaceApiVersion: Int = 0,
    val invoiceSeries: List<InvoiceSeries> = emptyList(),
    val billingEdition: BillingEdition = BillingEdition.unavailable()
)

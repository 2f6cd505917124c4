/*
 * Holds the billing data for invoices and derives whether the fiscal address is complete and a
 * one-line address; the default series is "F" plus the current year, taken when the object is
 * built.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate

data class PassengerBillingProfile(
    val address: String = "",
    val city: String = "",
    val postalCode: String = "",
    val province: String = "",
    val country: String = "España",
    val email: String = "",
    val phone: String = "",
    val iban: String = "",
    val invoiceSeries: String = "F${LocalDate.now().year}",
    val nextInvoiceNumber: Long = 1,
    val defaultTaxRate: Double = 10.0,
    val defaultPaymentTerms: String = "",
    val numberingReason: String = ""
) {
    /**
     * Province is not checked, and a field holding only whitespace counts as missing.
     */
    val fiscalAddressComplete: Boolean
        get() = address.isNotBlank() && city.isNotBlank() && postalCode.isNotBlank() && country.isNotBlank()

    /**
     * Blank parts are dropped, e.g. "Calle Mayor 1", postal code "28001", city "Madrid", a blank
     * province and the default country give "Calle Mayor 1, 28001 Madrid, España".
     */
    val fullAddress: String
        get() = listOf(
            address.trim(),
            listOf(postalCode.trim(), city.trim()).filter { it.isNotBlank() }.joinToString(" "),
            province.trim(),
            country.trim()
        ).filter { it.isNotBlank() }.joinToString(", ")
}

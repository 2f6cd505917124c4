/*
 * Holds one invoice line with its numeric fields kept as decimal strings, defaulting to quantity 1
 * and a 10.00 tax rate.
 */
package es.rentatec.decatransportes.model

data class InvoiceLine(
    val description: String,
    val quantity: String = "1",
    val unitPrice: String = "0.00",
    val discountPercent: String = "0.00",
    val taxRate: String = "10.00",
    val baseAmount: String = "0.00",
)

/*
 * Holds one commercial line as text fields, defaulting to one coach transport, VAT "10", net
 * price, no discount.
 */
package es.rentatec.decatransportes.ui

data class CommercialLine(
    val description: String = "Transporte en autocar",
    val quantity: String = "1",
    val unit: String = "",
    val vat: String = "10",
    val priceMode: String = "net",
    val discountType: String = "none",
    val discount: String = "0",
)

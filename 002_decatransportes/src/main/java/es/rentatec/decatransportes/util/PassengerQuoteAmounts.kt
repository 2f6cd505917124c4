/*
 * Holds a quote amount along with its optional base, tax and total figures.
 */
package es.rentatec.decatransportes.util

import java.math.BigDecimal

data class PassengerQuoteAmounts(
    val amount: BigDecimal,
    val base: BigDecimal?,
    val tax: BigDecimal?,
    val total: BigDecimal?,
)

/*
 * Billing plan with a price label derived from whole cents.
 */
package es.rentatec.decatransportes.api

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

data class PcBillingPlan(
    val id: String,
    val tier: String,
    val amountCents: Long,
    val available: Boolean,
) {
    /**
     * Scale 2 turns 1999 cents into 19.99 in Spanish-locale currency; ids ending in yearly get a
     * yearly suffix, others monthly.
     */
    val price: String
        get() = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-ES"))
            .format(BigDecimal.valueOf(amountCents, 2)) + if (id.endsWith("yearly")) " / año" else " / mes"
}

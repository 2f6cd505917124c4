/*
 * Checks a passenger quote's options, gathers the services that form its itinerary, and works out
 * its money amounts. passengerQuoteAmounts calls validate first, so a bad date or tax rate throws
 * IllegalArgumentException before any sum is made.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class PassengerQuoteOptions(
    val issueDate: String = LocalDate.now().toString(),
    val validUntil: String = "",
    val taxRate: Double? = null,
    val taxIncluded: Boolean = false,
    val paymentTerms: String = "",
    val includedServices: String = "",
    val excludedServices: String = "",
    val conditions: String = ""
) {
    fun validate() {
        val issued = runCatching { LocalDate.parse(issueDate) }.getOrNull()
            ?: throw IllegalArgumentException("La fecha del presupuesto no es válida.")
        // A blank validity date skips this check; a filled one must parse and not fall before the
        // issue date.
        if (validUntil.isNotBlank()) {
            val until = runCatching { LocalDate.parse(validUntil) }.getOrNull()
            require(until != null && !until.isBefore(issued)) {
                "La validez debe ser una fecha igual o posterior a la del presupuesto."
            }
        }
        require(taxRate == null || taxRate.isFinite() && taxRate in 0.0..100.0) {
            "El impuesto indicado no es válido."
        }
    }
}

fun passengerQuoteItinerary(
    service: PassengerService,
    candidates: List<PassengerService>
): List<PassengerService> {
    // Only a positive group id links other services; otherwise the itinerary holds just this
    // service.
    val linked = if (service.tripGroupId > 0) {
        candidates.filter { it.tripGroupId == service.tripGroupId && it.id != service.id }
    } else {
        emptyList()
    }
    return (linked + service)
        // Services without an id are deduplicated by value instead of by id
        .distinctBy { row -> if (row.id > 0) row.id else row }
        .sortedWith(compareBy({ it.date }, { it.startTime }, { it.tripDay }, { it.id }))
}

fun passengerQuoteAmounts(
    prices: List<Double>,
    options: PassengerQuoteOptions
): PassengerQuoteAmounts {
    options.validate()
    require(prices.all { it.isFinite() && it >= 0.0 }) {
        "Los importes del presupuesto deben ser válidos y no negativos."
    }
    // Each price enters through its decimal text form, and the sum is rounded once, half up to two
    // decimals.
    val total = prices.fold(BigDecimal.ZERO) { sum, price ->
        sum.add(BigDecimal.valueOf(price))
    }.setScale(2, RoundingMode.HALF_UP)
    // With no tax rate only the total is set, and base, tax and sum stay null.
    val rate = options.taxRate ?: return PassengerQuoteAmounts(total, null, null, null)
    val rateFraction = BigDecimal.valueOf(rate).divide(BigDecimal.valueOf(100L))
    val base = if (options.taxIncluded) {
        // Example: total 121.00 at rate 21 gives base 100.00 and tax 21.00.
        total.divide(BigDecimal.ONE.add(rateFraction), 2, RoundingMode.HALF_UP)
    } else {
        total
    }
    val tax = if (options.taxIncluded) {
        total.subtract(base)
    } else {
        // Tax is added on top: base 100.00 at rate 21 gives tax 21.00.
        base.multiply(rateFraction).setScale(2, RoundingMode.HALF_UP)
    }
    return PassengerQuoteAmounts(total, base, tax, base.add(tax))
}

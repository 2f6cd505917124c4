/*
 * Holds a passenger report's sums in cents. Total cost, margin and margin percent are derived from
 * them and stay null when allowances are absent.
 */
package es.rentatec.decatransportes.util

data class PassengerReportTotals(
    val count: Int,
    val passengers: Long,
    val priceCents: Long,
    val manualCostCents: Long,
    val incidentCostCents: Long,
    val allowanceCents: Long?,
    val estimatedKm: Double,
) {
    val totalCostCents: Long?
        get() = allowanceCents?.let { Math.addExact(Math.addExact(manualCostCents, incidentCostCents), it) }

    val marginCents: Long?
        get() = totalCostCents?.let { priceCents - it }

    val marginPercent: Double?
        get() {
            val margin = marginCents ?: return null
            // For example, price 10000 and margin 2500 give 25.0, while a zero or negative price
            // gives null.
            return if (priceCents > 0L) margin * 100.0 / priceCents.toDouble() else null
        }
}

/*
 * Groups report lines under a key and label and derives figures from them on each access, without
 * caching. Totals come from PassengerReportAnalysis, and busServiceDays counts the distinct dates
 * of active non-taxi services.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerServiceStatus

data class PassengerReportGroup(
    val key: String,
    val label: String,
    val lines: List<PassengerReportLine>
) {
    val totals: PassengerReportTotals get() = PassengerReportAnalysis.totals(lines)
    val busServiceDays: Int
        get() = lines
            .filter {
                // Only non-taxi lines whose status is neither QUOTE nor CANCELLED count. For
                // example, two bus lines on the same date plus a taxi line give 1.
                !it.taxi && it.service.status !in setOf(
                    PassengerServiceStatus.QUOTE,
                    PassengerServiceStatus.CANCELLED
                )
            }
            .map { it.service.date }
            .distinct()
            .size
}

/*
 * Holds one filtered passenger report's results; totals are computed once at construction and
 * include allowances only when allowance costs are present.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerIncident

data class PassengerReportSnapshot(
    val filter: PassengerReportFilter,
    val lines: List<PassengerReportLine>,
    val unassignedIncidents: List<PassengerIncident>,
    val invalidDateCount: Int,
    val allowanceCosts: AllowanceReportCosts?,
) {
    val totals: PassengerReportTotals = PassengerReportAnalysis.totals(lines, allowanceCosts != null)

    /**
     * Recomputed on each access; an incident linked to several lines appears once, matched by id.
     */
    val linkedIncidents: List<PassengerIncident>
        get() = lines.flatMap { it.incidents }.distinctBy { it.id }
}

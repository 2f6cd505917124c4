/*
 * Pairs one calendar date with the compliance intervals listed for that day.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoComplianceInterval
import java.time.LocalDate

data class TachoReviewDay(
    val date: LocalDate,
    val intervals: List<TachoComplianceInterval>,
)

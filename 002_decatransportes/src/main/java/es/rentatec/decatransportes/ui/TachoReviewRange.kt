/*
 * Inclusive span of calendar dates that converts to instants in a given zone.
 */
package es.rentatec.decatransportes.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class TachoReviewRange(
    val first: LocalDate,
    val last: LocalDate,
) {
    fun start(zone: ZoneId): Instant = first.atStartOfDay(zone).toInstant()
    /**
     * Exclusive end at the midnight after last, so first == last covers one whole local day.
     */
    fun end(zone: ZoneId): Instant = last.plusDays(1).atStartOfDay(zone).toInstant()
}

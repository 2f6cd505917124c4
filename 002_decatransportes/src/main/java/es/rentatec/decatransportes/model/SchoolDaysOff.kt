/*
 * Expands an inclusive date range into the set of ISO date strings it covers. It rejects ranges
 * that are reversed, fall outside the route period or are too long, and badly formatted dates make
 * LocalDate.parse throw.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object SchoolDaysOff {
    private const val MaxSpanDays = 1096L

    fun interval(from: String, to: String, routeStart: String, routeEnd: String): Set<String> {
        val start = LocalDate.parse(from)
        val end = LocalDate.parse(to)
        require(!end.isBefore(start)) { "La fecha final debe ser igual o posterior a la inicial." }
        require(!start.isBefore(LocalDate.parse(routeStart)) && !end.isAfter(LocalDate.parse(routeEnd))) { "Elige fechas dentro del periodo de la ruta." }
        val span = ChronoUnit.DAYS.between(start, end)
        require(span < MaxSpanDays) { "El periodo es demasiado largo." }
        // Both ends are included: 2024-01-01 to 2024-01-03 gives span 2 and three dates.
        return (0..span).map { start.plusDays(it).toString() }.toSet()
    }
}

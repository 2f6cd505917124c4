/*
 * Checks that a set of passenger-service stages forms one complete, active multi-day circuit. All
 * of them must keep a single driver, vehicle and optional second driver. It then proposes one
 * reservation segment per resource that spans the whole circuit window. The window is taken from
 * the interval that DispatchEngine.interval gives for each stage. Any failed check throws from
 * require or error with a Spanish message. binding turns the same stages into one
 * order-independent text line per stage.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSegment
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object CircuitReservationDraft {
    private val format: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    fun propose(stages: List<PassengerService>): List<CircuitReservationSegment> {
        // Rejects single-stage or empty input, so the minByOrNull and maxByOrNull calls below
        // always have at least two elements.
        require(stages.size >= 2) {
            "No se puede proponer la reserva: faltan jornadas. Revísala manualmente."
        }
        require(
            stages.all {
                // Each stage is compared with the first one, so a zero or negative group id
                // anywhere fails, as does any quoted or cancelled stage.
                it.tripGroupId > 0 &&
                    it.tripGroupId == stages.first().tripGroupId &&
                    it.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
            }
        ) {
            "La propuesta requiere jornadas activas del mismo circuito."
        }
        // All stages must report the same total, for example {3, 3}; mixed values such as {3, 4}
        // give two distinct entries and fail.
        val totalDays = stages.map { it.tripTotalDays }.distinct()
        require(totalDays.size == 1 && stages.first().tripTotalDays >= 2) {
            "Revisa las fechas del circuito antes de reservar."
        }
        val first = stages.minByOrNull { it.tripDay } ?: error("Falta la primera jornada.")
        val last = stages.maxByOrNull { it.tripDay } ?: error("Falta la última jornada.")
        // Only the two ends are checked, so a three-day circuit given as days 1 and 3 alone still
        // passes.
        require(first.tripDay == 1 && last.tripDay == first.tripTotalDays) {
            "Falta la primera o la última jornada: no se conocen las horas de salida y regreso. Revisa la reserva manualmente."
        }
        val windows = stages.map {
            DispatchEngine.interval(it) ?: error("Revisa las fechas y horas de las jornadas.")
        }
        // The overall window runs from the earliest stage start to the latest stage end.
        val start = windows.minOf { it.first }
        val end = windows.maxOf { it.second }
        // Day 1 must own the earliest start and the last day the latest end; a middle day that
        // starts earlier than day 1 is rejected.
        require(
            DispatchEngine.interval(first)?.first == start &&
                DispatchEngine.interval(last)?.second == end
        ) {
            "Las jornadas no siguen el orden previsto; revisa las horas de salida y regreso."
        }
        // Whole minutes, truncated; 08:00 on day one to 20:00 on day three gives 3600, and the
        // limit is 31 × 24 × 60 = 44640.
        val minutes = Duration.between(start, end).toMinutes()
        require(minutes in 1..(31L * 24 * 60)) {
            "La reserva debe durar entre un minuto y 31 días."
        }
        // The output pattern drops seconds, so a non-zero second would silently shorten or shift
        // the saved window.
        require(start.second == 0 && end.second == 0) {
            "Las horas de reserva deben expresarse en minutos completos."
        }
        // Solo se propone un recurso que sea único en todo el circuito. Cualquier cambio
        // debe revisarse manualmente, incluso si una parte de las combinaciones coincide.
        require(
            stages.all {
                // Plates are compared trimmed and ignoring case, so " abc1 " matches "ABC1".
                it.driverMembershipId > 0 &&
                    it.driverMembershipId == first.driverMembershipId &&
                    it.vehiclePlate.isNotBlank() &&
                    it.vehiclePlate.trim().equals(first.vehiclePlate.trim(), ignoreCase = true)
            }
        ) {
            "Hay cambios de conductor o vehículo, o faltan asignaciones. Revisa la reserva por recurso antes de guardarla."
        }
        require(
            stages.all {
                // The second-driver id is only checked while team driving is on; otherwise its
                // value is ignored.
                it.teamDriving == first.teamDriving &&
                    (!it.teamDriving || (it.secondaryDriverMembershipId > 0 && it.secondaryDriverMembershipId == first.secondaryDriverMembershipId))
            }
        ) {
            "El segundo conductor cambia entre jornadas. Revisa la reserva por recurso antes de guardarla."
        }
        val startText = start.format(format)
        val endText = end.format(format)
        // Yields two segments, or three with team driving, all sharing the same start and end
        // text.
        return buildList {
            add(
                CircuitReservationSegment(
                    resourceType = "driver",
                    resourceId = first.driverMembershipId.toString(),
                    startAt = startText,
                    endAt = endText
                )
            )
            if (first.teamDriving) {
                add(
                    CircuitReservationSegment(
                        resourceType = "driver",
                        resourceId = first.secondaryDriverMembershipId.toString(),
                        startAt = startText,
                        endAt = endText
                    )
                )
            }
            add(
                CircuitReservationSegment(
                    resourceType = "vehicle",
                    resourceId = first.vehiclePlate.trim().uppercase(Locale.ROOT),
                    startAt = startText,
                    endAt = endText
                )
            )
        }.sortedWith(compareBy(CircuitReservationSegment::resourceType, CircuitReservationSegment::resourceId, CircuitReservationSegment::startAt, CircuitReservationSegment::endAt))
    }

    /**
     * Produces one line per stage, ordered by id so input order does not matter, with fields
     * joined by the U+001F unit separator. Stages whose plates differ only in case or surrounding
     * spaces give equal lines.
     */
    fun binding(stages: List<PassengerService>): List<String> {
        return stages.sortedBy { it.id }.map {
            listOf(
                it.id,
                it.tripGroupId,
                it.tripDay,
                it.tripTotalDays,
                it.status.name,
                it.date,
                it.startTime,
                it.endTime,
                it.origin,
                it.destination,
                it.intermediateStops,
                it.vehiclePlate.trim().uppercase(Locale.ROOT),
                it.driverMembershipId,
                it.teamDriving,
                it.secondaryDriverMembershipId
            ).joinToString("\u001F")
        }
    }
}

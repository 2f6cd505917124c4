/*
 * Validates the stages of one circuit and turns their assigned drivers and vehicles into
 * minute-precision reservation segments. It also builds a per-stage text line of the fields that
 * matter for a reservation. propose stops at the first failing check with an
 * IllegalArgumentException, or an IllegalStateException for a stage without a complete interval,
 * and then hands block building to CircuitAssignmentBlocks.blocks.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSegment
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.Duration
import java.time.format.DateTimeFormatter

object CircuitReservationDraft {
    /**
     * Formats only to the minute, which is why propose requires every interval endpoint to have
     * zero seconds.
     */
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    fun propose(stages: List<PassengerService>): List<CircuitReservationSegment> {
        require(stages.isNotEmpty() && stages.size <= 310) { "Revisa los tramos del circuito antes de reservar." }
        val sameCircuit = stages.all {
            // Every stage is compared with the first one, so a single positive group id shared by
            // all stages identifies one circuit.
            it.tripGroupId > 0L && it.tripGroupId == stages.first().tripGroupId &&
                it.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
        }
        require(sameCircuit) { "La propuesta requiere tramos activos del mismo circuito." }
        val dates = stages.map { it.tripTotalDays }
        // All stages must agree on the circuit length: three stages each with tripTotalDays 4
        // pass, but a mix of 4 and 5 fails.
        require(dates.distinct().size == 1 && stages.first().tripTotalDays in 2..31) {
            "Revisa las fechas del circuito antes de reservar."
        }
        require(stages.all {
            // A team-driven stage needs two assigned drivers who are different people, while a
            // solo stage skips this check.
            !it.teamDriving || (it.driverMembershipId > 0L && it.secondaryDriverMembershipId > 0L &&
                it.driverMembershipId != it.secondaryDriverMembershipId)
        }) { "Revisa los dos conductores de cada tramo en equipo." }
        val intervals = stages.map {
            DispatchEngine.interval(it)
                ?: error("Completa las fechas y horas de todos los tramos antes de proponer la reserva.")
        }
        val start = intervals.minOf { it.first }
        val end = intervals.maxOf { it.second }
        // Only the combined span from the earliest start to the latest end is bounded, not each
        // stage on its own.
        val minutes = Duration.between(start, end).toMinutes()
        // Between one minute and 31 days (44 640 minutes) inclusive.
        require(minutes in 1L until 44_641L) { "La reserva debe durar entre un minuto y 31 días." }
        require(intervals.all { it.first.second == 0 && it.second.second == 0 }) {
            "Las horas de reserva deben expresarse en minutos completos."
        }
        val segments = CircuitAssignmentBlocks.blocks(stages)
        require(segments.isNotEmpty()) { "Asigna al menos un conductor o vehículo antes de proponer su reserva." }
        require(segments.size <= 1_000) { "La reserva supera 1000 intervalos. Revisa los periodos sin recortarlos." }
        return segments.map {
            CircuitReservationSegment(it.type, it.id, it.start.format(format), it.end.format(format))
        }
    }

    // One line per stage with its reservation-relevant fields, separated by the unit separator character.
    fun binding(stages: List<PassengerService>): List<String> = stages.sortedBy { it.tripDay }.map {
        listOf(
            it.id, it.tripGroupId, it.tripDay, it.tripTotalDays, it.status.name,
            it.date, it.startTime, it.endTime, it.origin, it.destination,
            it.intermediateStops, it.vehiclePlate.trim().uppercase(), it.driverMembershipId,
            it.teamDriving, it.secondaryDriverMembershipId,
        ).joinToString("\u001f")
    }
}

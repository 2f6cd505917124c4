/*
 * Tracks whether a circuit reservation snapshot is loading, loaded or unavailable, and selects the
 * reservations that touch a given calendar day. circuitReservationsForDay trims each non-released
 * record to the segments overlapping that day. circuitRestDaysForDay reuses that result and checks
 * the passenger services of the same trip group. Any view other than Loaded produces empty lists.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSnapshot
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Only Loaded carries data; Loading and Unavailable both lead to empty day lists.
 */
sealed interface CircuitReservationView {
    data object Loading : CircuitReservationView
    data class Loaded(val snapshot: CircuitReservationSnapshot) : CircuitReservationView
    data object Unavailable : CircuitReservationView
}

fun shouldOfferCircuitReservation(
    view: CircuitReservationView,
    groupId: Long,
    asQuote: Boolean
): Boolean = false

fun circuitReservationsForDay(
    view: CircuitReservationView,
    day: LocalDate
): List<CircuitReservationDay> {
    if (view !is CircuitReservationView.Loaded) return emptyList()
    // The day is the half-open range from its midnight to the next midnight.
    val dayStart = day.atStartOfDay()
    val dayEnd = day.plusDays(1).atStartOfDay()
    return view.snapshot.records.mapNotNull { record ->
        if (record.status == "released") return@mapNotNull null
        val segments = record.segments.filter { segment ->
            val start = runCatching { LocalDateTime.parse(segment.startAt) }.getOrNull() ?: return@filter false
            val end = runCatching { LocalDateTime.parse(segment.endAt) }.getOrNull() ?: return@filter false
            // The comparison is strict, so a segment ending exactly at the day's midnight does not
            // count for that day.
            start < dayEnd && dayStart < end
        }
        if (segments.isEmpty()) {
            null
        } else {
            // The returned entry keeps only the overlapping segments, not the record's full set.
            CircuitReservationDay(
                groupId = record.groupId,
                status = record.status,
                segments = segments,
                tripName = record.tripName,
                journeyDays = record.journeyDays
            )
        }
    }
}

/**
 * Circuitos del día que se conservan: los que no tienen ese día entre sus días
 * de recorrido, y los que sí lo tienen pero sin ningún servicio activo del mismo
 * grupo (ni presupuesto ni cancelado) que se solape con el día.
 */
fun circuitRestDaysForDay(
    data: PassengerOpsData,
    view: CircuitReservationView,
    day: LocalDate
): List<CircuitReservationDay> =
    circuitReservationsForDay(view, day).filter { circuit ->
        val isJourneyDay = circuit.journeyDays?.contains(day.toString()) == true
        // Journey days are matched against the day's ISO text; a null list means the day is never
        // a journey day.
        if (!isJourneyDay) {
            true
        } else {
            val dayStart = day.atStartOfDay()
            val dayEnd = day.plusDays(1).atStartOfDay()
            // A journey day is kept only when no active service of the circuit's group overlaps
            // it.
            data.services.none { service ->
                service.tripGroupId == circuit.groupId &&
                    service.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED) &&
                    DispatchEngine.interval(service)?.let {
                        it.first < dayEnd && dayStart < it.second
                    } == true
            }
        }
    }

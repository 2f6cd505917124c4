/*
 * Builds Spanish alert messages when the candidate service's selected driver(s) or vehicle are
 * already held by another circuit's reservation during the candidate's time. forService uses
 * windows from OccupancyPlanning for a single service, while forCircuit collapses all legs into
 * one span so gaps between legs also count. Both give no alerts unless the view is Loaded and the
 * candidate is neither QUOTE nor CANCELLED. They then delegate to forWindows, which scans every
 * reservation segment and turns each overlap into a message.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Alerts for an explicitly selected driver or vehicle that is already reserved
 * in another circuit during the candidate's time windows.
 */
object ExplicitCircuitReservationAlerts {
    /**
     * Formats the segment's start and end in the alert text.
     */
    private val display = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    fun forService(view: CircuitReservationView, candidate: PassengerService): List<String> {
        if (view !is CircuitReservationView.Loaded ||
            candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
        ) return emptyList()
        val interval = DispatchEngine.interval(candidate) ?: return emptyList()
        return forWindows(view, candidate, OccupancyPlanning.serviceWindows(candidate, interval).windows)
    }

    fun forCircuit(
        view: CircuitReservationView,
        candidate: PassengerService,
        legs: List<PassengerService>,
    ): List<String> {
        if (view !is CircuitReservationView.Loaded ||
            candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
        ) return emptyList()
        // The return inside map leaves forCircuit itself, so one leg without an interval
        // suppresses every alert for the circuit.
        val intervals = legs.map { DispatchEngine.interval(it) ?: return emptyList() }.sortedBy { it.first }
        if (intervals.isEmpty()) return emptyList()
        val start = intervals.first().first
        // Takes the latest end, not the last leg's end, because a leg sorted earlier may finish
        // later. Example: legs 1 Mar 08:00–3 Mar 18:00 and 2 Mar 09:00–10:00 give one window 1 Mar
        // 08:00–3 Mar 18:00.
        val end = intervals.fold(intervals.first().second) { latest, interval ->
            if (latest >= interval.second) latest else interval.second
        }
        if (end <= start) return emptyList()
        return forWindows(view, candidate, listOf(start to end))
    }

    private fun forWindows(
        view: CircuitReservationView.Loaded,
        candidate: PassengerService,
        windows: List<Pair<LocalDateTime, LocalDateTime>>,
    ): List<String> {
        // Memberships are compared as strings because segment resourceId is a string; ids of zero
        // or below are never added.
        val drivers = buildSet {
            if (candidate.driverMembershipId > 0L) add(candidate.driverMembershipId.toString())
            if (candidate.teamDriving && candidate.secondaryDriverMembershipId > 0L) {
                add(candidate.secondaryDriverMembershipId.toString())
            }
        }
        val vehicle = candidate.vehiclePlate.trim()
        return buildList {
            // Released records and records in the candidate's own trip group are skipped, so a
            // circuit never conflicts with itself.
            view.snapshot.records.forEach { record ->
                if (record.status == "released" ||
                    (candidate.tripGroupId > 0L && candidate.tripGroupId == record.groupId)
                ) return@forEach
                record.segments.forEach { segment ->
                    val shared = when (segment.resourceType) {
                        "driver" -> drivers.contains(segment.resourceId)
                        "vehicle" -> normalizedPlate(vehicle).isNotEmpty() &&
                            normalizedPlate(segment.resourceId) == normalizedPlate(vehicle)
                        else -> false
                    }
                    if (!shared) return@forEach
                    // A segment whose timestamps don't parse is silently ignored.
                    val start = runCatching { LocalDateTime.parse(segment.startAt) }.getOrNull() ?: return@forEach
                    val end = runCatching { LocalDateTime.parse(segment.endAt) }.getOrNull() ?: return@forEach
                    // Half-open overlap test: a segment ending at 10:00 does not clash with a
                    // window starting at 10:00.
                    if (windows.any { (windowStart, windowEnd) -> windowStart < end && start < windowEnd }) {
                        val resource = if (segment.resourceType == "vehicle") "El vehículo $vehicle" else "Un conductor seleccionado"
                        val label = record.tripName.ifBlank { "#${record.groupId}" }
                        add("$resource está ocupado en el circuito $label (${start.format(display)}–${end.format(display)}), incluidos los días sin jornada.")
                    }
                }
            }
        }.distinct()
    }

    /**
     * Example: "1234 abc" and "1234-ABC" both become "1234ABC".
     */
    private fun normalizedPlate(value: String) =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
}

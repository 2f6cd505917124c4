/*
 * Builds Spanish alert messages when a candidate passenger service would use a driver or vehicle
 * that another circuit reservation in a loaded snapshot already occupies. forService gets the
 * requested time windows from DispatchEngine and OccupancyPlanning. forCircuit instead checks each
 * assignment block of the legs, using only that block's resource over the block's own span. Both
 * paths end in forWindows, which scans every record and segment, matches resources and reports
 * overlapping times. A view that is not loaded, or a quote or cancelled service, yields no alerts.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object ExplicitCircuitReservationAlerts {
    /**
     * Formats segment start and end in the alert text as day/month/year with 24-hour time.
     */
    private val display: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    fun forService(
        view: CircuitReservationView,
        candidate: PassengerService,
    ): List<String> {
        if (view !is CircuitReservationView.Loaded) return emptyList()
        if (candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)) return emptyList()
        // Without a computable interval the service has no windows to test, so no alerts are
        // produced.
        val interval = DispatchEngine.interval(candidate) ?: return emptyList()
        val windows = OccupancyPlanning.serviceWindows(candidate, interval).windows
        return forWindows(view, candidate, windows)
    }

    fun forCircuit(
        view: CircuitReservationView,
        candidate: PassengerService,
        legs: List<PassengerService>,
    ): List<String> {
        if (view !is CircuitReservationView.Loaded) return emptyList()
        if (candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)) return emptyList()
        // A vehicle block gets driver id 0, so its resource set is empty. A driver block gets an
        // empty plate, which the isNotEmpty check never matches. distinct drops identical messages
        // raised by several blocks.
        return CircuitAssignmentBlocks.blocks(legs)
            .flatMap { block ->
                forWindows(
                    view,
                    // Cada bloque se comprueba con un único recurso: el conductor o el vehículo del bloque.
                    candidate.copy(
                        vehiclePlate = block.id.takeIf { block.type == "vehicle" }.orEmpty(),
                        driverMembershipId = if (block.type == "driver") block.id.toLong() else 0L,
                        teamDriving = false,
                        secondaryDriverMembershipId = 0L,
                    ),
                    listOf(block.start to block.end),
                )
            }
            .distinct()
    }

    private fun forWindows(
        view: CircuitReservationView.Loaded,
        candidate: PassengerService,
        windows: List<Pair<LocalDateTime, LocalDateTime>>,
    ): List<String> {
        // The secondary driver counts only when teamDriving is set, and ids of zero or below are
        // left out.
        val resources = listOfNotNull(
            candidate.driverMembershipId.takeIf { it > 0 }?.toString(),
            candidate.secondaryDriverMembershipId.takeIf { candidate.teamDriving && it > 0 }?.toString(),
        ).toSet()
        val vehicle = candidate.vehiclePlate.trim()
        return buildList {
            view.snapshot.records.forEach { record ->
                if (record.status == "released" || (candidate.tripGroupId > 0 && candidate.tripGroupId == record.groupId)) return@forEach
                record.segments.forEach segmentLoop@{ segment ->
                    val used = when (segment.resourceType) {
                        "driver" -> segment.resourceId in resources
                        "vehicle" -> vehicle.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "").isNotEmpty() &&
                            segment.resourceId.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "") ==
                            vehicle.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
                        else -> false
                    }
                    if (used) {
                        // A segment whose start or end does not parse is skipped without an alert.
                        val start = runCatching { LocalDateTime.parse(segment.startAt) }.getOrNull()
                            ?: return@segmentLoop
                        val end = runCatching { LocalDateTime.parse(segment.endAt) }.getOrNull()
                            ?: return@segmentLoop
                        // This is a half-open overlap test, so touching ranges do not conflict.
                        // For a request 10:00–12:00 and a segment 12:00–14:00, 10:00 < 14:00 holds
                        // but 12:00 < 12:00 fails.
                        val conflicts = windows.any { (requestedStart, requestedEnd) ->
                            requestedStart < end && start < requestedEnd
                        }
                        if (conflicts) {
                            // The message names the plate for vehicles but not which driver. It
                            // falls back to "#groupId" when the trip name is blank.
                            add(
                                "${if (segment.resourceType == "vehicle") "El vehículo $vehicle" else "Un conductor seleccionado"} " +
                                    "está ocupado en el circuito ${record.tripName.ifBlank { "#${record.groupId}" }} " +
                                    "(${start.format(display)}–${end.format(display)}), " +
                                    "durante sus periodos asignados.",
                            )
                        }
                    }
                }
            }
        }.distinct()
    }
}

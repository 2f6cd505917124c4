/*
 * Builds Spanish warning messages for a candidate service whose drivers or vehicle are already
 * held by the assigned blocks of other active circuits. The candidate's requested windows from
 * OccupancyPlanning are compared with the blocks that CircuitAssignmentBlocks produces for each
 * circuit group. Each overlapping block on a matching resource yields one message, and repeated
 * texts are removed.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.format.DateTimeFormatter

object CircuitReservationHints {
    private val display = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /**
     * Uppercases the plate and drops everything but letters and digits, so "1234-bcd" and "1234
     * BCD" compare equal.
     */
    private fun plate(value: String) = value.uppercase().replace(Regex("[^A-Z0-9]"), "")

    fun forService(data: PassengerOpsData, candidate: PassengerService): List<String> {
        if (candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)) return emptyList()
        val range = DispatchEngine.interval(candidate) ?: return emptyList()
        val requestedWindows = OccupancyPlanning.serviceWindows(candidate, range).windows
        val drivers = candidate.driverIds()
        val plate = plate(candidate.vehiclePlate)
        // With no driver id and no plate there is nothing that could conflict.
        if (drivers.isEmpty() && plate.isEmpty()) return emptyList()
        return data.services.filter {
            it.isCircuitStage && it.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)
        }.groupBy { it.tripGroupId }.flatMap { (groupId, stages) ->
            if (candidate.tripGroupId > 0L && candidate.tripGroupId == groupId) return@flatMap emptyList()
            val circuit = stages.firstOrNull { it.tripName.isNotBlank() }?.tripName ?: "#$groupId"
            CircuitAssignmentBlocks.blocks(stages).mapNotNull { existing ->
                val conflictsResource = if (existing.type == "driver") {
                    existing.id.toLongOrNull() in drivers
                } else plate.isNotEmpty() && plate(existing.id) == plate
                // Half-open overlap test: a window that ends at 10:00 and a block that starts at
                // 10:00 do not conflict.
                if (!conflictsResource || requestedWindows.none {
                        it.first < existing.end && existing.start < it.second
                    }) return@mapNotNull null
                val resource = if (existing.type == "vehicle") {
                    "el vehículo ${candidate.vehiclePlate}"
                } else {
                    val idValue = existing.id.toLongOrNull()
                    // A block on the primary driver id takes driverName; any other matching id is
                    // the secondary driver.
                    val ownName = if (idValue == candidate.driverMembershipId) candidate.driverName
                    else candidate.secondaryDriverName
                    val name = ownName.ifBlank { "seleccionado" }
                    "el conductor $name"
                }
                "Circuito $circuit: $resource ocupado desde ${existing.start.format(display)} hasta ${existing.end.format(display)} por sus tramos asignados."
            }
        }.distinct()
    }

    /**
     * Ids of zero or less mean no driver is assigned, and the secondary driver counts only when
     * the service is team-driven.
     */
    private fun PassengerService.driverIds(): Set<Long> = buildSet {
        if (driverMembershipId > 0L) add(driverMembershipId)
        if (teamDriving && secondaryDriverMembershipId > 0L) add(secondaryDriverMembershipId)
    }
}

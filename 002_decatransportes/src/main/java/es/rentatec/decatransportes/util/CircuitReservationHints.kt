/*
 * Builds Spanish warning lines for a candidate passenger service whose driver or vehicle is also
 * used by another circuit. Circuit stages are grouped by trip group, and each group's span runs
 * from its earliest stage start to its latest stage end. A group yields a line only when that span
 * overlaps one of the candidate's occupancy windows and shares a plate or driver with the
 * candidate. Quotes and cancelled services are ignored on both sides, and repeated lines are
 * removed.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.format.DateTimeFormatter
import java.util.Locale

object CircuitReservationHints {
    /**
     * Renders the circuit span in messages as day/month/year and 24-hour time.
     */
    private val display = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    fun forService(data: PassengerOpsData, candidate: PassengerService): List<String> {
        if (candidate.status in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED)) {
            return emptyList()
        }
        // A candidate without a resolvable interval cannot be placed in time, so no hints are
        // produced.
        val candidateWindow = DispatchEngine.interval(candidate)
            ?: return emptyList()
        val candidateWindows = OccupancyPlanning.serviceWindows(candidate, candidateWindow).windows
        val candidateDrivers = candidate.driverIds()
        val candidatePlate = normalizePlate(candidate.vehiclePlate)
        // With no assigned driver and no usable plate, nothing can be shared with a circuit.
        if (candidateDrivers.isEmpty() && candidatePlate.isEmpty()) {
            return emptyList()
        }

        return data.services
            .filter { it.isCircuitStage && it.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED) }
            .groupBy { it.tripGroupId }
            .mapNotNull { (tripGroupId, stages) ->
                if (candidate.tripGroupId > 0L && candidate.tripGroupId == tripGroupId) return@mapNotNull null
                // Stages without an interval are left out of the span; a group where none resolve
                // is skipped.
                val stageIntervals = stages.mapNotNull { DispatchEngine.interval(it) }
                if (stageIntervals.isEmpty()) return@mapNotNull null
                // For example, stages from 08:00 to 12:00 on one day and from 09:00 to 18:00 two
                // days later give a span covering the whole middle day too.
                val circuitStart = stageIntervals.minOf { it.first }
                val circuitEnd = stageIntervals.maxOf { it.second }
                // Only circuits whose whole span overlaps one of the candidate's windows can conflict.
                if (candidateWindows.none { it.first < circuitEnd && circuitStart < it.second }) return@mapNotNull null

                val sharedResources = mutableListOf<String>()
                // Plates are matched in normalised form, so "1234 abc" and "1234-ABC" match, but
                // the message shows the candidate's plate as entered.
                if (candidatePlate.isNotEmpty() && stages.any { normalizePlate(it.vehiclePlate) == candidatePlate }) {
                    sharedResources += "el vehículo ${candidate.vehiclePlate}"
                }
                // The secondary driver only counts when the service uses team driving.
                val sharedDriverIds = candidateDrivers.intersect(stages.flatMap { it.driverIds() }.toSet())
                sharedDriverIds.forEach { driverId ->
                    val name = when (driverId) {
                        candidate.driverMembershipId -> candidate.driverName
                        else -> candidate.secondaryDriverName
                    }.ifBlank { "seleccionado" }
                    sharedResources += "el conductor $name"
                }
                if (sharedResources.isEmpty()) {
                    null
                } else {
                    // Uses the first non-blank trip name among the stages, else "#" followed by
                    // the group id.
                    val name = stages.firstNotNullOfOrNull { stage -> stage.tripName.takeIf { it.isNotBlank() } } ?: "#$tripGroupId"
                    "Circuito $name: ${sharedResources.joinToString(" y ")} ocupado desde ${circuitStart.format(display)} hasta ${circuitEnd.format(display)}, incluidos los días sin jornada."
                }
            }
            .distinct()
    }

    /**
     * Ids of zero or below are treated as unassigned.
     */
    private fun PassengerService.driverIds(): Set<Long> =
        buildSet {
            if (driverMembershipId > 0L) add(driverMembershipId)
            if (teamDriving && secondaryDriverMembershipId > 0L) add(secondaryDriverMembershipId)
        }

    /**
     * Uppercases with the root locale, then drops every character outside A–Z and 0–9, accented
     * letters included.
     */
    private fun normalizePlate(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
}

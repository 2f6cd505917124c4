/*
 * Works out, for a circuit's stages, the time spans during which each driver and vehicle stays
 * blocked. Quotes and cancelled stages are left out, and the rest are ordered by date, start time,
 * id and list position. For each resource, a run of back-to-back stages that use it becomes one
 * raw window. Gaps inside a stage's occupancy are cut out of that window only where no actual
 * occupancy covers them.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDateTime

/** Bloqueos de conductor y vehículo por circuito. */
object CircuitAssignmentBlocks {
    /**
     * Each key is a type and id pair. The plate is uppercased and then stripped of everything
     * except A–Z and 0–9, so " ab-12 c" becomes "AB12C". A plate that ends up blank adds no
     * vehicle key.
     */
    fun resources(row: PassengerService): Set<Pair<String, String>> = buildSet {
        CircuitRelayPlanning.planningDriverIds(row).forEach { add("driver" to it.toString()) }
        row.vehiclePlate.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
            .takeIf { it.isNotBlank() }
            ?.let { add("vehicle" to it) }
    }

    fun blocks(stages: List<PassengerService>): List<CircuitResourceBlock> =
        stages
            .withIndex()
            .filter { it.value.status !in setOf(PassengerServiceStatus.QUOTE, PassengerServiceStatus.CANCELLED) }
            .sortedWith(compareBy({ it.value.date }, { it.value.startTime }, { it.value.id }, { it.index }))
            .map { it.value }
            .let { activeStages ->
                activeStages.flatMap { resources(it) }.toSet().flatMap { resource ->
                    val rawWindows = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
                    var currentStart: LocalDateTime? = null
                    var currentEnd: LocalDateTime? = null
                    val actualOccupancies = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
                    val reviewGaps = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()

                    activeStages.forEach { stage ->
                        val window = DispatchEngine.interval(stage)
                        // A stage that lacks this resource, or has no interval, closes the current
                        // run, so a block never spans that stage.
                        if (resource !in resources(stage) || window == null) {
                            if (currentStart != null && currentEnd != null) rawWindows += currentStart!! to currentEnd!!
                            currentStart = null
                            currentEnd = null
                        } else {
                            // The run grows to the earliest start and the latest end seen so far,
                            // so stages that are out of time order still widen it.
                            currentStart = currentStart?.let { minOf(it, window.first) } ?: window.first
                            currentEnd = currentEnd?.let { maxOf(it, window.second) } ?: window.second
                            val occupancy = OccupancyPlanning.serviceWindows(stage, window)
                            actualOccupancies += occupancy.windows
                            // Gaps are taken only from stages whose occupancy needs no review.
                            // Only strictly positive gaps between neighbouring windows are kept.
                            if (!occupancy.needsReview) {
                                occupancy.windows.zipWithNext().forEach { (first, second) ->
                                    if (first.second < second.first) reviewGaps += first.second to second.first
                                }
                            }
                        }
                    }
                    // Closes the run still open after the last stage.
                    if (currentStart != null && currentEnd != null) rawWindows += currentStart!! to currentEnd!!

                    // Removes from each gap any time occupied by any stage of this resource, so
                    // only truly idle time is released.
                    val safeReviewGaps = reviewGaps.flatMap { gap -> subtract(listOf(gap), actualOccupancies.merge()) }
                    subtract(rawWindows.merge(), safeReviewGaps.merge()).map { (start, end) ->
                        CircuitResourceBlock(resource.first, resource.second, start, end)
                    }
                }
            }
            .sortedWith(compareBy({ it.type }, { it.id }, { it.start }, { it.end }))

    /**
     * Drops empty or inverted intervals, then joins overlapping or touching ones after sorting.
     * For example, 8–10, 10–12 and 13–14 become 8–12 and 13–14.
     */
    private fun List<Pair<LocalDateTime, LocalDateTime>>.merge(): List<Pair<LocalDateTime, LocalDateTime>> {
        val merged = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
        filter { it.first < it.second }
            .sortedBy { it.first }
            .forEach { current ->
                val last = merged.lastOrNull()
                if (last != null && current.first <= last.second) {
                    merged[merged.lastIndex] = last.first to maxOf(last.second, current.second)
                } else merged += current
            }
        return merged
    }

    private fun subtract(
        windows: List<Pair<LocalDateTime, LocalDateTime>>,
        cuts: List<Pair<LocalDateTime, LocalDateTime>>
    ): List<Pair<LocalDateTime, LocalDateTime>> =
        cuts.fold(windows) { current, cut ->
            current.flatMap { base ->
                if (cut.second <= base.first || cut.first >= base.second) listOf(base)
                else buildList {
                    // Cutting 9–10 out of 8–12 leaves 8–9 and 10–12. A cut that only touches a
                    // base at its edge leaves that base whole.
                    if (base.first < cut.first) add(base.first to cut.first)
                    if (cut.second < base.second) add(cut.second to base.second)
                }
            }
        }
}

/*
 * One date's optional distance and its activity segments; minutes sums the durations of segments
 * with the given activity, giving zero when none match.
 */
package es.rentatec.decatransportes.tachograph

import java.time.LocalDate

data class TachoDay(val date: LocalDate, val distanceKm: Int?, val segments: List<ActivitySegment>) {
    fun minutes(activity: TachoActivity) = segments.filter { it.activity == activity }.sumOf { it.duration }
}

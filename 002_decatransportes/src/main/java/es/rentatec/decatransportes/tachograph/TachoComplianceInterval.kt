/*
 * Holds one timed activity span together with the hashes of its sources.
 */
package es.rentatec.decatransportes.tachograph

import java.time.Duration
import java.time.Instant

/**
 * The minutes value drops partial minutes, so 90 seconds gives 1, and it goes negative when end is
 * before start.
 */
data class TachoComplianceInterval(
    val start: Instant, val end: Instant, val activity: TachoActivity,
    val sourceHashes: Set<String>, val reason: String = "",
    val crew: Boolean = false, val manualEntry: Boolean = false
) { val minutes: Long get() = Duration.between(start, end).toMinutes() }

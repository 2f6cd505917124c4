/*
 * Holds one tachograph activity span that starts at a minute, with an optional end and flags.
 */
package es.rentatec.decatransportes.tachograph

data class ActivitySegment @JvmOverloads constructor(
    val minute: Int,
    val endMinute: Int?,
    val activity: TachoActivity,
    val cardInserted: Boolean,
    val crew: Boolean,
    val manualEntry: Boolean = false
) { 
    /**
     * A null end gives 0, and an end before the start clamps to 0: 600 to 590 gives 0.
     */
    val duration: Int get() = endMinute?.let { (it - minute).coerceAtLeast(0) } ?: 0 
}

/*
 * Pairs an approved amount in cents with its approved item count.
 */
package es.rentatec.decatransportes.util

data class ApprovedAllowanceCost(
    val cents: Long,
    val count: Long
)

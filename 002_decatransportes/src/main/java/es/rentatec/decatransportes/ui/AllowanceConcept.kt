/*
 * Immutable value for one allowance concept, with its unit, cents and active flag.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceConcept(
    val id: Long,
    val name: String,
    val unit: String,
    val cents: Long,
    val active: Boolean,
)

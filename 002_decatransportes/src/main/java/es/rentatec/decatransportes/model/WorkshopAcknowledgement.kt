/*
 * Carries a result id plus a flag marking the acknowledgement as a duplicate.
 */
package es.rentatec.decatransportes.model

data class WorkshopAcknowledgement(
    val resultId: Long,
    val duplicate: Boolean,
)

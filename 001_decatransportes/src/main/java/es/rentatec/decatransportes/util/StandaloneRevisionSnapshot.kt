/*
 * Pairs a StandaloneRevisionForm with its company id, document id, version and hash.
 */
package es.rentatec.decatransportes.util

data class StandaloneRevisionSnapshot(
    val companyId: Long,
    val documentId: Long,
    val documentVersion: Int,
    val snapshotHash: String,
    val form: StandaloneRevisionForm,
)

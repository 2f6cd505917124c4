/*
 * Ties a rejected draft to an action, revision form and reason, with nullable prior document id
 * and snapshot hash.
 */
package es.rentatec.decatransportes.util

data class StandaloneRestoredRejectedCircuit(
    val source: StandaloneRejectedDraft,
    val action: String,
    val form: StandaloneRevisionForm,
    val priorDocumentId: Long?,
    val priorSnapshotHash: String?,
    val reason: String,
)

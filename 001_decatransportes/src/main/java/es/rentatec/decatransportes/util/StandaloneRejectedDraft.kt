/*
 * Pairs a circuit attempt with its rejection code, message, body hash and receipt JSON.
 */
package es.rentatec.decatransportes.util

data class StandaloneRejectedDraft(
    val attempt: StandaloneCircuitAttempt,
    val code: String,
    val message: String,
    val bodyHash: String,
    val receiptJson: String,
)

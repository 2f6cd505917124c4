/*
 * Holds a rejection's code, message and body hash, with a replayed flag.
 */
package es.rentatec.decatransportes.util

data class StandaloneRejectionProof(
    val code: String,
    val message: String,
    val bodyHash: String,
    val replayed: Boolean,
)

/*
 * Holds one history entry for VerifactuInvoiceStatus.history, compared by value as a data class.
 */
package es.rentatec.decatransportes.api

data class VerifactuRecordSummary(
    val recordId: Long,
    val operation: String,
    val chainSequence: Long,
    val state: String,
    val recordHash: String,
    val createdAt: String
)

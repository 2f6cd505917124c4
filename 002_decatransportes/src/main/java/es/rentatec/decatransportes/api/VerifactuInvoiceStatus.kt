/*
 * Holds an immutable, value-compared snapshot of one invoice's submission status, with its earlier
 * records listed in history as VerifactuRecordSummary entries.
 */
package es.rentatec.decatransportes.api

/**
 * Only reconciliationEvidenceId has a default, 0L when omitted; every other field must be passed
 * when building an instance.
 */
data class VerifactuInvoiceStatus(
    val companyId: Long,
    val invoiceId: Long,
    val issuerTaxId: String,
    val invoiceNumber: String,
    val enabled: Boolean,
    val environment: String,
    val provenance: String,
    val state: String,
    val recordId: Long,
    val operation: String,
    val recordHash: String,
    val chainSequence: Long,
    val sent: Boolean,
    val officialAcceptance: Boolean,
    val csv: String,
    val errorCode: String,
    val errorMessage: String,
    val attempts: Long,
    val nextAttemptAt: Long,
    val retryAllowed: Boolean,
    val canSubsanate: Boolean,
    val canCancel: Boolean,
    val history: List<VerifactuRecordSummary>,
    val description: String,
    val customerName: String,
    val reconcileAllowed: Boolean,
    val reconciliationState: String,
    val reconciliationEvidenceId: Long = 0L
)

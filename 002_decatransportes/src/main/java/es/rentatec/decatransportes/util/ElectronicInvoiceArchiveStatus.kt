/*
 * Groups an invoice's signed file versions and manual presentations with two consistency flags.
 */
package es.rentatec.decatransportes.util

data class ElectronicInvoiceArchiveStatus(
    val signatures: List<ElectronicSignatureVersion>,
    val presentations: List<ManualInvoicePresentation>,
    val operationDateMismatch: Boolean = false,
    val fiscalQrMissing: Boolean = false
) {
    /**
     * Taken as the most recent signature; it is null when no versions exist.
     */
    val currentSignature: ElectronicSignatureVersion?
        get() = signatures.lastOrNull()
}

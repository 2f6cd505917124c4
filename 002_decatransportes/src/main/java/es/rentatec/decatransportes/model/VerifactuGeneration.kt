package es.rentatec.decatransportes.model

/**
 * Dates and amounts are held as text, so these values pass through unparsed.
 */
data class VerifactuGeneration(
    val environment: String,
    val provenance: String,
    val issuerTaxId: String,
    val invoiceNumber: String,
    val issueDate: String,
    val totalAmount: String,
    val recordId: Long,
    val recordHash: String,
    val chainSequence: Long,
    /**
     * Fecha de la operación; vacía si no se indica.
     */
    val operationDate: String = ""
)

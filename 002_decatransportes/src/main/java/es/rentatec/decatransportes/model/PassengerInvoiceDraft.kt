/*
 * Holds the entered values for one passenger invoice; tax and total are recomputed from base and
 * rate on every read, so any copy with new amounts stays consistent.
 */
package es.rentatec.decatransportes.model

data class PassengerInvoiceDraft(
    val issueDate: String,
    val issuerAddress: String,
    val customerName: String,
    val customerTaxId: String,
    val customerAddress: String,
    val customerEmail: String = "",
    val customerPhone: String = "",
    val concept: String,
    val baseAmount: Double,
    val taxRate: Double,
    val paymentTerms: String = "",
    val paymentMethod: String = "",
    val dueDate: String = "",
    val notes: String = "",
    val recipientType: String = "business",
    val electronicDetails: String = "{}",
    val verifactuOperationDate: String = "",
) {
    /**
     * The rate is a percentage: a base of 100.0 at 21.0 gives 21.0 tax and a total of 121.0.
     */
    val taxAmount: Double get() = baseAmount * taxRate / 100.0
    val totalAmount: Double get() = baseAmount + taxAmount
}

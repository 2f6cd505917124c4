package es.rentatec.decatransportes.model

/** Resumen del libro de pagos de una factura. */
data class InvoicePaymentSummary(
    val paidAmount: String,
    val remainingAmount: String,
    val paymentState: String,
    val ledgerEntries: Int = 0,
    val source: String = "ledger",
)

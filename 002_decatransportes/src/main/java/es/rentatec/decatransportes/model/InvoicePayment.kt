package es.rentatec.decatransportes.model

/** Pago de una factura. */
data class InvoicePayment(
    val id: Long,
    val amount: String,
    val paidOn: String,
    val paymentMethod: String = "",
    val reference: String = "",
    val notes: String = "",
    val reversed: Boolean = false,
    val reversalReason: String = "",
    val createdAt: String = "",
    val entryType: String = "payment",
    val reversesPaymentId: Long = 0L,
)

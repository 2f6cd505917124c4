package es.rentatec.decatransportes.model

/** Pagos y resumen de una factura. */
data class InvoicePaymentsData(
    val payments: List<InvoicePayment>,
    val summary: InvoicePaymentSummary,
)

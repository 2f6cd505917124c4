package es.rentatec.decatransportes.util

/** Transfer payment details for a Facturae invoice: the ISO due date and the normalized IBAN. */
data class FacturaeTransferPayment(
    val dueDate: String,
    val iban: String,
)

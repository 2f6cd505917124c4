package es.rentatec.decatransportes.util

/**
 * Petición de cobro con crédito pendiente, identificada por [requestId].
 */
data class PendingCreditCheckout(
    val accountId: Long,
    val companyId: Long,
    val packageId: String,
    val requestId: String
)

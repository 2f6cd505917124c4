package es.rentatec.decatransportes.api

/**
 * Optional contact fields default to empty strings. identityChanged ignores surrounding spaces and
 * letter case when comparing tax ids.
 */
data class ClientBillingDetailsSnapshot(
    val companyId: Long,
    val clientId: Long,
    val clientName: String,
    val clientTaxId: String,
    val storedTaxId: String,
    val revision: String,
    val details: ClientBillingDetails,
    val updatedAt: String = "",
    val clientEmail: String = "",
    val clientPhone: String = "",
    val clientAddress: String = "",
) {
    // True when stored details exist and were saved for a different tax id than the client's current one.
    val identityChanged: Boolean
        get() = revision.isNotBlank() && storedTaxId.trim().uppercase() != clientTaxId.trim().uppercase()
}

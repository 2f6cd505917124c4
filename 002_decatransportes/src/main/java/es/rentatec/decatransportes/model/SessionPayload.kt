package es.rentatec.decatransportes.model

/**
 * token may be null. account and companies are always present.
 */
data class SessionPayload(
    val token: String?,
    val account: Account,
    val companies: List<CompanyAccess>
)

package es.rentatec.decatransportes.model

/**
 * token may be null. account and companies are always present.
 */
data class SessionPayload(
    val token: String?,
    val account: Account,
    val companies: List<CompanyAccess>
) {
    /** The company the workspace opens on: the first one the session lists, or 0 with none. */
    val companyId: Long get() = companies.firstOrNull()?.companyId ?: 0L
}

/*
 * Holds a signed-in marketplace user's identity and token, and keeps the token out of toString
 * output.
 */
package es.rentatec.decatransportes.model

class MarketplaceSession(
    val userId: Long,
    val name: String,
    val email: String,
    val token: String,
    val companyId: Long = 0,
    val product: String = "",
    val accountId: Long = 0,
    val phone: String = ""
) {
    /**
     * True only for a positive companyId with product exactly "deca" or "decatruck", so default
     * values give false.
     */
    val isCompany: Boolean get() = companyId > 0 && product in setOf("deca", "decatruck")
    override fun toString(): String =
        "MarketplaceSession(userId=$userId, companyId=$companyId, product=$product, token=<redacted>)"
}

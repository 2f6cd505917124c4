/*
 * Carries a member's view of one truck company, with company and driver identity, role,
 * subscription and legal flags, suggestions and defaults, and derives effective access from an
 * explicit SubscriptionAccess or from the subscription flag and ownership.
 */
package es.rentatec.decatransportes.model

data class TruckCompanyAccess(
    val companyId: Long,
    val membershipId: Long,
    val role: String,
    val legalName: String,
    val taxId: String,
    val companyAddress: String,
    val companyCity: String,
    val companyPostalCode: String,
    val transportAuthorization: String,
    val driverName: String,
    val dni: String,
    val driverPhone: String,
    val subscriptionStatus: String,
    val subscriptionActive: Boolean,
    val legalOk: Boolean,
    val suggestions: TruckSuggestions,
    val defaults: TruckDefaults,
    val subscriptionAccess: SubscriptionAccess? = null
) {
    /**
     * Ownership is an exact, case-sensitive match on "owner", so any other role string, including
     * "Owner", counts as non-owner in the legacy access fallback.
     */
    val isOwner: Boolean
        get() = role == "owner"

    // Falls back to legacy access derived from the subscription flag when none was provided
    val access: SubscriptionAccess
        get() = subscriptionAccess ?: SubscriptionAccess.legacy(subscriptionActive, isOwner)
}

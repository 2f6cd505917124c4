/*
 * Holds one user's membership in a company, with identity, subscription state and route defaults.
 */
package es.rentatec.decatransportes.model

data class CompanyAccess(
    val companyId: Long,
    val membershipId: Long,
    val role: String,
    val legalName: String,
    val taxId: String,
    val driverName: String,
    val dni: String,
    val subscriptionStatus: String,
    val subscriptionActive: Boolean,
    val legalOk: Boolean,
    val defaults: RouteDefaults,
    val suggestions: RouteSuggestions = RouteSuggestions(),
    val subscriptionAccess: SubscriptionAccess? = null
) {
    val isOwner: Boolean get() = role == "owner"
    /**
     * Uses subscriptionAccess when it is set, otherwise a legacy value built from
     * subscriptionActive and whether role is exactly "owner".
     */
    val access: SubscriptionAccess
        get() = subscriptionAccess
            ?: SubscriptionAccess.legacy(subscriptionActive, isOwner)
}

/*
 * Holds one membership's view of a company, with role, identity, subscription and legal flags,
 * route defaults and suggestions, which default to empty.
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
) {
    /**
     * The match is exact and case-sensitive, so any other role string, such as "Owner", yields
     * false.
     */
    val isOwner: Boolean get() = role == "owner"
}

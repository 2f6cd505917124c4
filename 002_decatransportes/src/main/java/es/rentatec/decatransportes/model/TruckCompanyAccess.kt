/*
 * Holds one company membership record: company legal and address data, driver identity,
 * subscription state, and the suggestions and defaults attached to it.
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
) {
    /**
     * Case-sensitive exact match, so any other role string, including "Owner", yields false.
     */
    val isOwner: Boolean get() = role == "owner"
}

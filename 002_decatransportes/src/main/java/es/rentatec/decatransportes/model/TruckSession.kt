/*
 * Holds an optional token, the signed-in account and its company accesses.
 */
package es.rentatec.decatransportes.model

data class TruckSession(
    val token: String?,
    val account: TruckAccount,
    val companies: List<TruckCompanyAccess>,
)

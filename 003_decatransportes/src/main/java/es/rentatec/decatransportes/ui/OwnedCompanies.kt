/*
 * Fetches the token's account through me and keeps only companies whose isOwner flag is true,
 * preserving order.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

fun ownedCompanies(api: TruckApiClient, token: String): List<TruckCompanyAccess> {

    return api.me(token).companies.filter { it.isOwner }

}

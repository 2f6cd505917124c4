/*
 * Fetches the current profile through me and keeps only the companies whose isOwner is true, in
 * the order the API returned them.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun loadOwnedCompanies(api: TruckApiClient, token: String): List<TruckCompanyAccess> =
    api.me(token).companies.filter(TruckCompanyAccess::isOwner)

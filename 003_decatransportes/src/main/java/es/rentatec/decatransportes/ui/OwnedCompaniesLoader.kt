/*
 * Fetches the current user's profile and keeps only the companies whose isOwner flag is true.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun loadOwnedCompanies(api: TruckApiClient, token: String): List<TruckCompanyAccess> =
    api.me(token).companies.filter { it.isOwner }

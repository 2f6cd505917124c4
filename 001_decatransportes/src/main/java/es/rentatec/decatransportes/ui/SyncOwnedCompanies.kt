/*
 * Fetches the profile for the token and returns only companies flagged isOwner, the same filter
 * recoverOwnedCompanies applies.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun syncOwnedCompanies(
    api: DecaApiClient,
    token: String
): List<CompanyAccess> = api.me(token).companies.filter { it.isOwner }

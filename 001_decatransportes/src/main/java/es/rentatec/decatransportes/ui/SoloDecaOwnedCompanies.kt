/*
 * Fetches the token holder's profile and keeps only companies flagged isOwner.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

private suspend fun loadOwnedCompanies(api: DecaApiClient, token: String): List<CompanyAccess> =
    api.me(token).companies.filter { it.isOwner }

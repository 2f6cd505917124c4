/*
 * Fetches the profile for the token and keeps only the companies flagged as owned, so the list is
 * empty when none are.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun ownedCompanies(api: DecaApiClient, token: String): List<CompanyAccess> =
    api.me(token).companies.filter { it.isOwner }

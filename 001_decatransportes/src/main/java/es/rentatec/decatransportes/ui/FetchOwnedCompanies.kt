/*
 * Calls me with the token and keeps only companies whose isOwner flag is set.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun fetchOwnedCompanies(api: DecaApiClient, token: String): List<CompanyAccess> =
    api.me(token).companies.filter { it.isOwner }

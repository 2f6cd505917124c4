/*
 * Fetches the session and keeps only companies whose isOwner is true; it can return an empty list.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun ownedCompanies(api: DecaApiClient, token: String): List<CompanyAccess> =
  api.me(token).companies.filter { it.isOwner }

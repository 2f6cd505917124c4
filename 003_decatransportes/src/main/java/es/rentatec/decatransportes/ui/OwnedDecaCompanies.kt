/*
 * Returns only companies from api.me(token) whose isOwner is true.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

suspend fun ownedDecaCompanies(api: DecaApiClient, token: String) = api.me(token).companies.filter { it.isOwner }

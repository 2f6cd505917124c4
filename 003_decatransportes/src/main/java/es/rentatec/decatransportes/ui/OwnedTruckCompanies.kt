/*
 * Keeps truck API me(token) companies whose isOwner is true.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient

suspend fun ownedTruckCompanies(api: TruckApiClient, token: String) = api.me(token).companies.filter { it.isOwner }

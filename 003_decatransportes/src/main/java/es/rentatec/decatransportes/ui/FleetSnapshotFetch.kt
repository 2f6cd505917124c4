/*
 * Fetches a fleet location snapshot from the client using a token and company id that are passed
 * in directly.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.FleetLocationSnapshot

suspend fun fleetSnapshotFetch(api: DecaApiClient, targetToken: String, targetCompanyId: Long): FleetLocationSnapshot =
    api.fleetLocations(targetToken, targetCompanyId)

/*
 * Loads passenger operations data by passing the identity's third then first element to
 * desktopOps.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

suspend fun loadDesktopOps(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
): PassengerOpsData =
        api.desktopOps(identity.third, identity.first)

/*
 * Issues the identical desktopOps call that loadDesktopOps makes, passing the identity's third
 * then first element.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

suspend fun loadVerifiedDesktopOps(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
): PassengerOpsData =
        api.desktopOps(identity.third, identity.first)

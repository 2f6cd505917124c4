/*
 * Loads desktop operations data by forwarding identity.third and identity.first to the client's
 * desktopOps call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

suspend fun loadDesktopOps(api: DecaApiClient, identity: Triple<Long, Long, String>): PassengerOpsData =
    api.desktopOps(identity.third, identity.first)

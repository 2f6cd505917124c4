/*
 * Loads desktop operations data for the company in identity.first, using the token in
 * identity.third.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

private fun loadDesktopOps(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
): PassengerOpsData = api.desktopOps(identity.third, identity.first)

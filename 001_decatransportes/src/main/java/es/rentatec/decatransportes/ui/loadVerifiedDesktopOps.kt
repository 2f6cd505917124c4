/*
 * Loads desktop operations data the same way loadDesktopOps does: the token comes from
 * identity.third and the company from identity.first.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

private fun loadVerifiedDesktopOps(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
): PassengerOpsData = api.desktopOps(identity.third, identity.first)

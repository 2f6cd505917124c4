/*
 * Fetches desktop operations, passing the triple's third element as token and first as company id,
 * on the caller's dispatcher.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun loadDesktopOps(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>
): PassengerOpsData = api.desktopOps(
    identity.third,
    identity.first
)

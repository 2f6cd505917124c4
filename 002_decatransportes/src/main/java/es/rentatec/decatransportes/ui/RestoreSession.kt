/*
 * Rebuilds a session by passing a saved string to the API's me call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession

suspend fun restoreSession(
    api: TruckApiClient,
    saved: String,
): TruckSession = api.me(saved)

/*
 * Fetches the session payload by passing the saved value to the API's me call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload

internal suspend fun fetchViajerosSession(api: DecaApiClient, saved: String): SessionPayload {
    return api.me(saved)
}

/*
 * Passes email and password to the API login and returns its session payload; errors propagate.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload

internal suspend fun loginViajeros(
    api: DecaApiClient,
    email: String,
    password: String,
): SessionPayload {
    return api.login(email, password)
}

/*
 * Returns the session payload that the client's me call gives for the token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload

suspend fun fetchSession(api: DecaApiClient, token: String): SessionPayload = api.me(token)

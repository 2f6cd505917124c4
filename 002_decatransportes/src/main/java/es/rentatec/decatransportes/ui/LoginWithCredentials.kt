/*
 * Logs in through the truck API client with an email and password and returns the resulting
 * session.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession

suspend fun loginWithCredentials(api: TruckApiClient, email: String, password: String): TruckSession =
    api.login(email, password)

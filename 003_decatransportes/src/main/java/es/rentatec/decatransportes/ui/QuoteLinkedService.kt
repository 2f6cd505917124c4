/*
 * Asks the API for a quote on a service, passing identity's third element first and its first
 * element second.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import org.json.JSONObject

internal suspend fun quoteLinkedService(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    service: PassengerService,
): JSONObject =
    api.quoteForService(identity.third, identity.first, service.id)

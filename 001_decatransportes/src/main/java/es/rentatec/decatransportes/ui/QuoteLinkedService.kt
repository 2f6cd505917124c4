/*
 * Requests a quote for one service, passing the identity's third and first elements plus the
 * service id, while the middle element goes unused.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import kotlin.Triple
import org.json.JSONObject

internal suspend fun quoteLinkedService(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    service: PassengerService
): JSONObject? = api.quoteForService(identity.third, identity.first, service.id)

/*
 * Passes a prepared JSON payload for one company to the API client and returns its JSON reply.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import org.json.JSONObject

internal suspend fun sendAllowanceUpdate(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    payload: JSONObject,
): JSONObject = api.updateAllowances(token, companyId, payload)

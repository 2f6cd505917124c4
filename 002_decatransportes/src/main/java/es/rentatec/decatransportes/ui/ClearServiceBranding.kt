/*
 * Clears a company's service branding by passing null as the payload to the client's branding save
 * call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import org.json.JSONObject

suspend fun clearServiceBranding(api: DecaApiClient, token: String, companyId: Long): JSONObject =
    api.saveServiceBranding(token, companyId, null)

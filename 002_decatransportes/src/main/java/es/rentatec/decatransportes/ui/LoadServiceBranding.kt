/*
 * Fetches a company's current service branding from the API client as a JSON object.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import org.json.JSONObject

suspend fun loadServiceBranding(api: DecaApiClient, token: String, companyId: Long): JSONObject =
    api.serviceBranding(token, companyId)

/*
 * Private extension that hands the token and company id unchanged to schoolHolidayRegions and
 * returns its raw JSON.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import org.json.JSONObject

private suspend fun DecaApiClient.schoolDaysOffRegions(token: String, companyId: Long): JSONObject =
    schoolHolidayRegions(token, companyId)

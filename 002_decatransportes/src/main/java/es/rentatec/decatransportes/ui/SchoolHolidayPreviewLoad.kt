/*
 * Loads a school holiday preview in two steps: one API request for the company, date range and
 * selected region, then parsing of that response into a preview.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SchoolHolidayPreview
import es.rentatec.decatransportes.model.SchoolHolidayRegion

internal suspend fun loadSchoolHolidayPreview(
    apiClient: DecaApiClient,
    token: String,
    companyId: Long,
    startDate: String,
    endDate: String,
    selectedRegion: SchoolHolidayRegion,
): SchoolHolidayPreview {
    val response = apiClient.schoolHolidays(token, companyId, startDate, endDate, selectedRegion.id)
    // Parse gets the same identifiers that were sent with the request, next to the response.
    return SchoolHolidayPreview.parse(
        response,
        companyId,
        startDate,
        endDate,
        selectedRegion.id,
    )
}

package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SchoolHolidayPreview
import es.rentatec.decatransportes.model.SchoolHolidayRegion
import org.json.JSONObject

internal suspend fun loadSchoolHolidayPreview(
    apiClient: DecaApiClient,
    token: String,
    companyId: Long,
    startDate: String,
    endDate: String,
    selectedRegion: SchoolHolidayRegion,
): SchoolHolidayPreview {
    val regionId = selectedRegion.id
    val response = apiClient.schoolHolidays(token, companyId, startDate, endDate, regionId)
    // The response must be a JSONObject; otherwise the cast throws ClassCastException, which
    // reaches the caller.
    return SchoolHolidayPreview.parse(
        response as JSONObject,
        companyId,
        startDate,
        endDate,
        selectedRegion.id,
    )
}

/*
 * Builds a holiday preview from a JSON reply and refuses any reply that does not match the
 * request. parse first checks the echoed company, range and region, then keeps each holiday date
 * inside the range, drops repeated dates and sorts by date. A failed check throws
 * IllegalArgumentException, and a missing required key makes org.json throw JSONException.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

data class SchoolHolidayPreview(
    val holidays: List<SchoolHoliday>,
    val notice: String,
    val missingYears: List<Int>,
    val partial: Boolean
) {
    companion object {
        fun parse(json: JSONObject, companyId: Long, from: String, to: String, region: String): SchoolHolidayPreview {
            // The reply must echo the exact request; an absent key reads as false, 0 or empty, so
            // it fails this check.
            require(
                json.optBoolean("ok") &&
                    json.optLong("company_id") == companyId &&
                    json.optString("from") == from &&
                    json.optString("to") == to &&
                    json.optString("region") == region
            ) { "No se pudo comprobar el calendario solicitado." }
            val start = LocalDate.parse(from)
            val finish = LocalDate.parse(to)
            // Same range rules as SchoolDaysOff.interval, applied to the requested period.
            require(!finish.isBefore(start) && ChronoUnit.DAYS.between(start, finish) < 1096L)
            val coverage = json.getString("coverage")
            require(coverage in setOf("national_regional", "partial")) { "No se pudo comprobar la cobertura del calendario." }
            val values = json.getJSONArray("holidays")
            val holidays = (0 until values.length()).map { index ->
                val holiday = values.getJSONObject(index)
                val date = holiday.getString("date")
                val parsed = LocalDate.parse(date)
                // The round-trip comparison accepts only canonical yyyy-MM-dd text, so sorting the
                // strings also sorts the dates.
                require(parsed.toString() == date && !parsed.isBefore(start) && !parsed.isAfter(finish)) {
                    "El calendario contiene fechas fuera del periodo."
                }
                SchoolHoliday(date, holiday.getString("name"))
            }.distinctBy { it.date }.sortedBy { it.date }
            val missingArray = json.getJSONArray("missing_years")
            return SchoolHolidayPreview(
                holidays = holidays,
                notice = json.getString("notice"),
                missingYears = (0 until missingArray.length()).map { missingArray.getInt(it) },
                partial = coverage == "partial"
            )
        }
    }
}

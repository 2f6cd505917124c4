/*
 * Checks the school-route model helpers without a server. SchoolDaysOff.interval expands a date
 * range, and SchoolPlanning.validate returns null for a valid route or a Spanish message for the
 * problem it finds. SchoolHolidayPreview.parse accepts a holiday reply only if it repeats the
 * request and stays within the period.
 */
package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.model.SchoolDaysOff
import es.rentatec.decatransportes.model.SchoolHolidayPreview
import es.rentatec.decatransportes.model.SchoolPlanning
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject

class SchoolRoutesTest {
    /**
     * Builds a fresh valid route on each call, so each assertion can put one bad field into its
     * own copy without affecting the others.
     */
    private fun route() = JSONObject()
        .put("name", "Colegio Norte").put("start_date", "2026-09-01").put("end_date", "2027-06-30")
        .put("weekdays", JSONArray(listOf(1, 2, 3, 4, 5))).put("excluded_dates", JSONArray(listOf("2026-10-12")))
        .put("origin", "Arucas").put("destination", "Colegio").put("start_time", "07:30").put("end_time", "08:15")
        .put("passengers", 40).put("notification_days_before", 1).put("notification_time", "18:00")
        .put("billing_amount", "120.50")

    @Test
    fun daysOffAndRouteValidation() {
        // Leap-year February across a month boundary: both ends are included.
        assertEquals(setOf("2028-02-28", "2028-02-29", "2028-03-01"), SchoolDaysOff.interval("2028-02-28", "2028-03-01", "2028-01-01", "2028-06-30"))
        // The start 2026-08-31 falls before the period start 2026-09-01, so the interval is
        // refused.
        assertFailsWith<IllegalArgumentException> { SchoolDaysOff.interval("2026-08-31", "2026-09-02", "2026-09-01", "2027-06-30") }
        // A start date after the end date is refused.
        assertFailsWith<IllegalArgumentException> { SchoolDaysOff.interval("2026-09-03", "2026-09-02", "2026-09-01", "2027-06-30") }
        assertNull(SchoolPlanning.validate(route()))
        // The exclusion 2027-07-01 falls after end_date 2027-06-30.
        assertEquals("Las exclusiones deben estar dentro del periodo.", SchoolPlanning.validate(route().put("excluded_dates", JSONArray(listOf("2027-07-01")))))
        // Adding a return departure time without a return arrival time is reported as incomplete.
        assertEquals("Completa la llegada de la vuelta.", SchoolPlanning.validate(route().put("return_start_time", "14:00")))
        // auto_assign set to true with no driver or coach in the route is refused.
        assertEquals("Selecciona conductor y autocar para la asignación fija.", SchoolPlanning.validate(route().put("auto_assign", true)))
    }

    @Test
    fun holidayPreviewMustEchoTheRequestAndStayInPeriod() {
        val reply = JSONObject().put("ok", true).put("company_id", 7).put("from", "2026-09-01").put("to", "2026-12-31")
            .put("region", "ES-CN").put("coverage", "partial").put("notice", "BOE").put("missing_years", JSONArray())
            .put("holidays", JSONArray().put(JSONObject().put("date", "2026-12-08").put("name", "Inmaculada"))
                .put(JSONObject().put("date", "2026-10-12").put("name", "Fiesta Nacional")))
        // The arguments are the company, from, to and region that the reply must repeat.
        val preview = SchoolHolidayPreview.parse(reply, 7, "2026-09-01", "2026-12-31", "ES-CN")
        // Holidays come back sorted by date, even though the reply lists December before October.
        assertEquals(listOf("2026-10-12", "2026-12-08"), preview.holidays.map { it.date })
        // A coverage of "partial" maps to partial = true.
        assertEquals(true, preview.partial)
        // The region ES-MD differs from the reply's ES-CN, so the reply is rejected.
        assertFailsWith<IllegalArgumentException> { SchoolHolidayPreview.parse(reply, 7, "2026-09-01", "2026-12-31", "ES-MD") }
        // 2027-01-01 is after the requested end of 2026-12-31, so adding it makes the same reply
        // invalid.
        reply.getJSONArray("holidays").put(JSONObject().put("date", "2027-01-01").put("name", "Año Nuevo"))
        assertFailsWith<IllegalArgumentException> { SchoolHolidayPreview.parse(reply, 7, "2026-09-01", "2026-12-31", "ES-CN") }
    }
}

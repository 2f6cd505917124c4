/*
 * Checks a school route sent as JSON, and a set of multi-coach units, returning the first Spanish
 * error message found or null when every check passes. validate works through the route fields in
 * a fixed order and stops at the first failure. validateUnits does the same for the vehicle list.
 * Both rely on optional reads, and validateTime turns a missing or malformed time into null.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validación local de rutas.
 */
object SchoolPlanning {

    /**
     * Missing keys read as empty strings, which fail the blank and parse checks below.
     */
    fun validate(route: JSONObject): String? {
        val name = route.optString("name")
        if (name.trim().isEmpty()) return "Indica el nombre de la ruta."
        val start = runCatching { LocalDate.parse(route.optString("start_date")) }.getOrNull()
            ?: return "Revisa la fecha de inicio."
        val end = runCatching { LocalDate.parse(route.optString("end_date")) }.getOrNull()
            ?: return "Revisa la fecha de fin."
        // The count is inclusive: a start equal to the end gives 1 day, and 2024-01-01 to
        // 2026-12-31 gives 1095 + 1 = 1096, the largest accepted.
        if (end < start || ChronoUnit.DAYS.between(start, end) + 1 > 1096) {
            return "El periodo debe abarcar entre 1 y 1096 días."
        }
        val weekdays = route.optJSONArray("weekdays")
            ?: return "Selecciona los días de la semana."
        // Non-numeric entries read as 0 and so fall outside 1..7.
        if (weekdays.length() == 0 ||
            (0 until weekdays.length()).any { weekdays.optInt(it) !in 1..7 }
        ) return "Selecciona los días de la semana."

        // A missing list means no exclusions, and duplicate dates pass.
        val excluded = route.optJSONArray("excluded_dates") ?: JSONArray()
        for (i in 0 until excluded.length()) {
            val date = runCatching { LocalDate.parse(excluded.getString(i)) }.getOrNull()
                ?: return "Usa fechas de exclusión AAAA-MM-DD."
            if (date < start || date > end) {
                return "Las exclusiones deben estar dentro del periodo."
            }
        }
        if (route.optString("origin").isBlank() || route.optString("destination").isBlank()) {
            return "Indica origen y destino."
        }
        val start1 = validateTime(route, "start_time") ?: return "Revisa la hora de salida."
        val end1 = validateTime(route, "end_time") ?: return "Revisa la hora de llegada."
        // Equal times also fail, so a leg cannot cross midnight or have zero length.
        if (end1 <= start1) return "La llegada de la ida debe ser posterior a la salida, en el mismo día."
        // Filling either return time makes both mandatory, and a return may start exactly at the
        // outbound arrival.
        if (route.optString("return_start_time").isNotBlank() ||
            route.optString("return_end_time").isNotBlank()
        ) {
            val start2 = validateTime(route, "return_start_time") ?: return "Completa la salida de la vuelta."
            val end2 = validateTime(route, "return_end_time") ?: return "Completa la llegada de la vuelta."
            if (start2 < end1 || end2 <= start2) return "La vuelta debe comenzar después de la ida y terminar el mismo día."
        }
        // The -1 default rejects a missing value, while zero passengers pass.
        if (route.optInt("passengers", -1) < 0) return "Revisa el número de viajeros."
        if (route.optBoolean("auto_assign")) {
            val defaultDriverId = route.optLong("default_driver_membership_id")
            if (defaultDriverId <= 0 || route.optString("default_vehicle_plate").isBlank()) {
                return "Selecciona conductor y autocar para la asignación fija."
            }
        }
        val notificationDays = route.optInt("notification_days_before", -1)
        // Both notice checks apply even without automatic assignment.
        if (notificationDays !in 0..7 || validateTime(route, "notification_time") == null) {
            return "Revisa la antelación (0 a 7 días) y hora del aviso."
        }
        val billingAmount = route.optString("billing_amount").toBigDecimalOrNull()
        // Zero is accepted, but a missing or non-numeric amount fails.
        if (billingAmount == null || billingAmount.signum() < 0) return "Revisa el importe de facturación."
        return null
    }

    fun validateUnits(units: List<MultiAutocarUnit>): String? {
        if (units.size !in 2..20) return "Selecciona entre 2 y 20 vehículos."
        if (units.any { it.vehiclePlate.isBlank() || it.driverMembershipId <= 0 || it.passengers !in 0..250 }) {
            return "Cada vehículo necesita matrícula, conductor y viajeros válidos (0 a 250)."
        }
        // A null price skips this check.
        if (units.any { it.salePrice?.let { price -> !price.isFinite() || price < 0 || price > 9_999_999_999.99 } == true }) {
            return "Revisa el precio de cada vehículo."
        }
        // Cash collection counts a missing price as 0, so it needs a positive one.
        if (units.any { it.collectCash == true && (it.salePrice ?: 0.0) <= 0.0 }) {
            return "Indica el importe que debe cobrar cada conductor en mano."
        }
        // Plates compare after dropping separators and case, so "ab-123" and "AB 123" clash.
        if (units.map { it.vehiclePlate.filter(Char::isLetterOrDigit).uppercase() }.distinct().size != units.size) {
            return "Un autocar no puede repetirse en el mismo servicio."
        }
        if (units.map { it.driverMembershipId }.distinct().size != units.size) {
            return "Cada autocar debe tener un conductor diferente."
        }
        return null
    }

    /**
     * Uses ISO parsing, e.g. "08:30", and any failure becomes null.
     */
    private fun validateTime(route: JSONObject, key: String): LocalTime? =
        runCatching { LocalTime.parse(route.optString(key)) }.getOrNull()
}

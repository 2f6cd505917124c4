/*
 * Holds a service sheet's contract, timing and airport or port transit details, and converts them
 * to and from a JSONObject with snake_case keys. fromJson fills each missing key with an empty
 * string or false. toJson tidies whitespace and blanks passenger_mode and transit_ids when the
 * transit choices make them irrelevant. validationError checks the fields against a service date
 * and returns the first Spanish message that applies, or null when all checks pass. All date and
 * time checks use the Atlantic/Canary zone.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

data class CanariasDetails(
    val contractPlace: String = "",
    val contractDate: String = "",
    val contractTime: String = "",
    val startTime: String = "",
    val endDate: String = "",
    val endTime: String = "",
    val authorization: String = "",
    val transitKind: String = "",
    val passengerMode: String = "",
    val transitIds: String = "",
    val endFlexible: Boolean = false,
) {
    /**
     * Free text has its whitespace collapsed and is cut to 255 or 500 characters; take counts
     * characters here, while validationError limits UTF-8 bytes.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("contract_place", contractPlace.clean(255))
        put("contract_date", contractDate.trim())
        put("contract_time", contractTime.trim())
        put("start_time", startTime.trim())
        put("end_date", endDate.trim())
        put("end_time", endTime.trim())
        put("authorization", authorization.clean(255))
        put("transit_kind", transitKind)
        // passenger_mode is dropped when transitKind is "none".
        put(
            "passenger_mode",
            if (transitKind == "none") "" else passengerMode,
        )
        // transit_ids is kept only when transitKind isn't "none" and passengerMode is "yes", so
        // "airport" with "no" stores "".
        put(
            "transit_ids",
            if (transitKind == "none" || passengerMode != "yes") {
                ""
            } else {
                transitIds.clean(500)
            },
        )
        put("end_flexible", endFlexible)
    }

    /**
     * Checks run in a fixed order: blanks, lengths, formats, parsing, ordering, then transit
     * choices, and only the first failure is returned. isRevision skips only the rule that the
     * start must lie after now, and the caller may pass its own now.
     */
    fun validationError(
        serviceDate: String,
        isRevision: Boolean = false,
        now: ZonedDateTime = ZonedDateTime.now(ZoneId.of("Atlantic/Canary")),
    ): String? {
        if (contractPlace.isBlank() || authorization.isBlank()) {
            return "Indica el lugar del contrato y la identificación de la autorización."
        }
        // Lengths are UTF-8 bytes after whitespace collapsing, so 200 copies of "ñ" (2 bytes each)
        // give 400 bytes and fail the 255 limit.
        if (contractPlace.normalizeText().utf8Length() > 255 ||
            authorization.normalizeText().utf8Length() > 255 ||
            transitIds.normalizeText().utf8Length() > 500
        ) {
            return "Acorta el lugar, la autorización o la identificación de vuelos o buques."
        }

        // These check shape only, so a day 30 in February passes here and is caught by
        // LocalDate.parse below; times must fall between 00:00 and 23:59, so "9:30" or "24:00"
        // fail.
        val strictDateTime = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
        val strictTime = Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$")
        if (listOf(serviceDate, contractDate, endDate).any { !strictDateTime.matches(it) }) {
            return "Comprueba las fechas del contrato, inicio y finalización."
        }
        if (listOf(contractTime, startTime, endTime).any { !strictTime.matches(it) }) {
            return "Completa las horas del contrato, inicio y finalización (HH:mm)."
        }

        val zone = ZoneId.of("Atlantic/Canary")

        // Local date and time in the Canary zone; null when unparsable or inside a DST gap.
        fun dateTime(date: String, time: String): ZonedDateTime? = runCatching {
            val local = LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time))
            require(zone.rules.getValidOffsets(local).isNotEmpty())
            local.atZone(zone)
        }.getOrNull()

        val contract = dateTime(contractDate, contractTime)
            ?: return "Comprueba la fecha y hora del contrato en Canarias."
        val start = dateTime(serviceDate, startTime)
            ?: return "Comprueba la fecha y hora de inicio en Canarias."
        val end = dateTime(endDate, endTime)
            ?: return "Comprueba la fecha y hora de finalización en Canarias."
        // Contract must be strictly earlier; equal times fail, while an end equal to the start
        // passes.
        if (!contract.isBefore(start)) {
            return "El contrato debe celebrarse antes del inicio del servicio."
        }
        if (end.isBefore(start)) {
            val formattedStart = start.format(DateTimeFormatter.ofPattern("dd-MM-uuuu 'a las' HH:mm"))
            return "La finalización es anterior al inicio del servicio ($formattedStart). " +
                "Cambia la fecha u hora de finalización, o revisa la fecha del servicio."
        }
        // Compares instants, so with now at 10:00 Canary time, a 10:00 start that same day fails
        // and 10:01 passes.
        if (!isRevision && !start.isAfter(now)) {
            return "Genera la hoja antes de la hora de inicio del servicio en Canarias."
        }
        // A missing transit_kind arrives as "" from fromJson and is rejected here.
        if (transitKind !in setOf("none", "airport", "port")) {
            return "Indica si el servicio afecta a un aeropuerto o zona portuaria de pasajeros."
        }
        if (transitKind != "none" && passengerMode !in setOf("yes", "no")) {
            return "Indica si los usuarios son pasajeros del vuelo o buque."
        }
        if (transitKind != "none" && passengerMode == "yes" && transitIds.isBlank()) {
            return "Identifica el vuelo o buque de los pasajeros."
        }
        return null
    }

    /**
     * Trims again after take because the cut may end on a space.
     */
    private fun String.clean(limit: Int): String =
        replace(Regex("\\s+"), " ").trim().take(limit).trim()

    private fun String.normalizeText(): String =
        trim().replace(Regex("\\s+"), " ")

    private fun String.utf8Length(): Int =
        toByteArray(Charsets.UTF_8).size

    companion object {
        /**
         * endFlexible is carried through but validationError never reads it.
         */
        fun fromJson(json: JSONObject): CanariasDetails = CanariasDetails(
            contractPlace = json.optString("contract_place", ""),
            contractDate = json.optString("contract_date", ""),
            contractTime = json.optString("contract_time", ""),
            startTime = json.optString("start_time", ""),
            endDate = json.optString("end_date", ""),
            endTime = json.optString("end_time", ""),
            authorization = json.optString("authorization", ""),
            transitKind = json.optString("transit_kind", ""),
            passengerMode = json.optString("passenger_mode", ""),
            transitIds = json.optString("transit_ids", ""),
            endFlexible = json.optBoolean("end_flexible", false),
        )
    }
}

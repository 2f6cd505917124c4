/*
 * Turns reservation JSON from the server into checked records, throwing at the first field that
 * fails a check. Every entry point first calls validateReservationEnvelope, which requires ok,
 * version 1 and the caller's company. Each reservation then passes through parseReservation. The
 * list parser adds size limits and unique group ids. The detail parser ties the reservation to the
 * requested group and circuit revision, and the occupancy parser also requires a complete-list
 * marker. reservationSegmentJson writes segments back out under the same keys parseReservation
 * reads.
 */
package es.rentatec.decatransportes.api

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches whole strings only, so exactly 64 lowercase hex characters; uppercase digits fail.
 */
internal val revisionPattern = Regex("[a-f0-9]{64}")
/**
 * STRICT with uuuu rejects impossible dates such as 2024-02-30T10:00, and the pattern rejects
 * seconds, so 2024-05-01T08:00:00 fails.
 */
private val localMinute: DateTimeFormatter =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT)

private fun validatedTime(text: String): LocalDateTime = LocalDateTime.parse(text, localMinute)

/**
 * Missing fields fall back to defaults that fail the check, and a zero or negative companyId fails
 * even when the response echoes it.
 */
private fun validateReservationEnvelope(json: JSONObject, companyId: Long) {
    val ok = companyId > 0L && json.optBoolean("ok", false) &&
        json.optInt("version", 0) == 1 && json.optLong("company_id", 0L) == companyId
    if (!ok) throw IllegalArgumentException("Respuesta de reservas incompleta o de otra empresa.")
}

private fun parseReservation(json: JSONObject): CircuitReservationRecord {
    val groupId = json.optLong("trip_group_id", 0L)
    val revision = json.optString("revision", "")
    val circuitRevision = json.optString("circuit_revision", "")
    val status = json.optString("status", "")
    if (groupId <= 0L || !revision.matches(revisionPattern) || !circuitRevision.matches(revisionPattern) ||
        status !in setOf("active", "needs_review", "released")
    ) {
        throw IllegalArgumentException("Reserva de circuito no válida.")
    }
    val segmentArray = json.optJSONArray("segments")
        ?: throw IllegalStateException("Faltan los recursos de la reserva.")
    if (segmentArray.length() > 100) {
        throw IllegalArgumentException("Demasiados tramos de reserva.")
    }
    val segments = (0 until segmentArray.length()).map { index ->
        val item = segmentArray.optJSONObject(index)
            ?: throw IllegalStateException("Tramo de reserva no válido.")
        val type = item.optString("resource_type", "")
        val resourceId = item.optString("resource_id", "")
        val startAt = item.optString("start_at", "")
        val endAt = item.optString("end_at", "")
        // Driver ids must parse to a positive Long, while vehicle ids may be any non-blank text of
        // up to 30 characters. An unparsable time throws DateTimeParseException instead of the
        // message below. Equal start and end times are rejected. The original strings are kept
        // unchanged.
        if (type !in setOf("driver", "vehicle") || resourceId.isBlank() || resourceId.length > 30 ||
            (type == "driver" && (resourceId.toLongOrNull() ?: 0L) <= 0L) ||
            validatedTime(startAt) >= validatedTime(endAt)
        ) {
            throw IllegalArgumentException("Tramo de reserva no válido.")
        }
        CircuitReservationSegment(type, resourceId, startAt, endAt)
    }
    // Released means no segments: a released reservation with segments fails, and so does an
    // active or needs_review one with none.
    if ((status == "released") != segments.isEmpty()) {
        throw IllegalArgumentException("El estado de la reserva no coincide con sus tramos.")
    }
    // An absent array gives null, which stays distinct from an empty set.
    val journeyDaysArray = json.optJSONArray("journey_days")
    val journeyDays = journeyDaysArray?.let { days ->
        if (days.length() > 400) {
            throw IllegalArgumentException("Demasiadas fechas de circuito.")
        }
        (0 until days.length()).map { position ->
            val day = days.getString(position)
            // The round-trip comparison rejects any text that does not print back identically,
            // e.g. a value with a time part. Repeated dates collapse in toSet.
            if (LocalDate.parse(day).toString() != day) {
                throw IllegalArgumentException("Fecha de jornada no válida.")
            }
            day
        }.toSet()
    }
    // trip_name is optional and is cut to 180 characters.
    return CircuitReservationRecord(
        groupId, revision, circuitRevision, status, segments,
        json.optString("trip_name", "").take(180), journeyDays
    )
}

fun parseCircuitReservationList(json: JSONObject, companyId: Long): CircuitReservationSnapshot {
    validateReservationEnvelope(json, companyId)
    val array = json.optJSONArray("reservations")
        ?: throw IllegalStateException("Falta la lista de reservas.")
    if (array.length() > 50000) {
        throw IllegalArgumentException("Lista de reservas incompleta.")
    }
    val records = (0 until array.length()).map { index -> parseReservation(array.optJSONObject(index)
        ?: throw IllegalStateException("Reserva no válida.")) }
    // Two entries with group id 7 reject the whole list.
    if (records.map { it.groupId }.distinct().size != records.size) {
        throw IllegalArgumentException("Lista de reservas duplicada.")
    }
    return CircuitReservationSnapshot(companyId, records)
}

fun parseCircuitReservationDetail(
    json: JSONObject,
    companyId: Long,
    groupId: Long
): CircuitReservationDetail {
    validateReservationEnvelope(json, companyId)
    if (groupId <= 0L || json.optLong("trip_group_id", 0L) != groupId) {
        throw IllegalArgumentException("La respuesta corresponde a otro circuito.")
    }
    val circuitRevision = json.optString("circuit_revision", "")
    // The key must be present. An explicit JSON null means the circuit has no reservation, while a
    // missing key is an error.
    if (!circuitRevision.matches(revisionPattern) || !json.has("reservation")) {
        throw IllegalArgumentException("No se pudo verificar el circuito.")
    }
    val reservation = if (json.isNull("reservation")) {
        null
    } else {
        parseReservation(json.optJSONObject("reservation")
            ?: throw IllegalStateException("Reserva no válida."))
    }
    // A reservation for another group, or one made against an older circuit revision, is refused.
    if (reservation != null &&
        (reservation.groupId != groupId || reservation.circuitRevision != circuitRevision)
    ) {
        throw IllegalArgumentException("La reserva no coincide con el circuito.")
    }
    return CircuitReservationDetail(companyId, groupId, circuitRevision, reservation)
}

/**
 * Performs no validation, so segments are sent exactly as stored.
 */
fun reservationSegmentJson(segments: List<CircuitReservationSegment>): JSONArray {
    return JSONArray().apply {
        segments.forEach { segment ->
            put(JSONObject()
                .put("resource_type", segment.resourceType)
                .put("resource_id", segment.resourceId)
                .put("start_at", segment.startAt)
                .put("end_at", segment.endAt))
        }
    }
}

/** Acepta solo una lista de ocupación completa en la que todas las reservas estén activas. */
fun parseCircuitOccupancy(json: JSONObject, companyId: Long): CircuitReservationSnapshot {
    // Values are compared by equality, so the string "true" does not count for automatic.
    // next_after_group_id must be present and set to JSON null. This check runs before the
    // envelope is validated.
    val completeListMarker = json.opt("automatic") == true && json.opt("has_more") == false &&
        json.has("next_after_group_id") && json.isNull("next_after_group_id")
    if (!completeListMarker) {
        throw IllegalArgumentException("No se pudo comprobar toda la disponibilidad de circuitos.")
    }
    val snapshot = parseCircuitReservationList(json, companyId)
    // A single needs_review or released record rejects the whole snapshot, while an empty list
    // passes.
    if (!snapshot.records.all { it.status == "active" }) {
        throw IllegalArgumentException("La disponibilidad de circuitos no está actualizada.")
    }
    return snapshot
}

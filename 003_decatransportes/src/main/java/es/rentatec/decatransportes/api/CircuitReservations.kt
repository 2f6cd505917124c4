/*
 * Parses and checks JSON responses about circuit reservations, turning them into snapshot and
 * detail objects and throwing from require or error on anything malformed. The list and detail
 * parsers first check the shared envelope: the ok flag, version 1 and the caller's company id.
 * They then hand each reservation object to parseReservation, which checks ids, revisions, status,
 * segments and journey days. parseCircuitOccupancy adds checks that the list is complete and every
 * record is active. reservationSegmentJson turns segments back into a JSON array.
 */
package es.rentatec.decatransportes.api

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Revisions must be exactly 64 lowercase hex characters, because matches requires the whole string
 * to fit the pattern.
 */
private val revisionPattern = Regex("[a-f0-9]{64}")
/**
 * STRICT resolving with uuuu rejects impossible dates such as 2023-02-30T10:00 instead of
 * adjusting them, and the pattern has no seconds, so 2024-05-01T08:30:00 fails to parse.
 */
private val localMinute =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT)

/**
 * A malformed value throws DateTimeParseException, which aborts the whole response parse.
 */
private fun validatedTime(value: String): LocalDateTime = LocalDateTime.parse(value, localMinute)

/**
 * Missing fields fall back to false or 0, so a response without company_id never matches a
 * positive companyId.
 */
private fun JSONObject.validateReservationEnvelope(companyId: Long) {
    require(companyId > 0 && optBoolean("ok", false) &&
        optInt("version", 0) == 1 && optLong("company_id", 0) == companyId) {
        "Respuesta de reservas incompleta o de otra empresa."
    }
}

private fun JSONObject.parseReservation(): CircuitReservationRecord {
    val groupId = optLong("trip_group_id", 0)
    val revision = optString("revision", "")
    val circuitRevision = optString("circuit_revision", "")
    val status = optString("status", "")
    val statusValid = status in setOf("active", "needs_review", "released")
    require(groupId > 0 && revision.matches(revisionPattern) &&
        circuitRevision.matches(revisionPattern) && statusValid) {
        "Reserva de circuito no válida."
    }
    val array = optJSONArray("segments") ?: error("Faltan los recursos de la reserva.")
    require(array.length() <= 1_000) { "Demasiados tramos de reserva." }
    val segments = (0 until array.length()).map {
        val item = array.optJSONObject(it) ?: error("Tramo de reserva no válido.")
        val type = item.optString("resource_type", "")
        val id = item.optString("resource_id", "")
        val start = item.optString("start_at", "")
        // A vehicle id may be any non-blank text of up to 30 characters, and start must be
        // strictly before end, so a segment from 08:00 to 08:00 is rejected.
        val end = item.optString("end_at", "")
        // Driver resources must carry a positive numeric id.
        require(type in setOf("driver", "vehicle") && id.isNotBlank() && id.length <= 30 &&
            (type != "driver" || id.toLongOrNull()?.let { value -> value > 0 } == true) &&
            validatedTime(start) < validatedTime(end)) {
            "Tramo de reserva no válido."
        }
        CircuitReservationSegment(type, id, start, end)
    }
    // A released reservation holds no segments; any other status needs at least one.
    require((status == "released") == segments.isEmpty()) {
        "El estado de la reserva no coincide con sus tramos."
    }
    // When journey_days is absent, dates is null rather than an empty set, and duplicate days
    // collapse in toSet.
    val dates = optJSONArray("journey_days")?.let { days ->
        require(days.length() <= 400) { "Demasiadas fechas de circuito." }
        (0 until days.length()).map {
            val value = days.getString(it)
            // getString throws on a non-string entry, and the round trip accepts only text that
            // equals the canonical yyyy-MM-dd form produced by toString.
            require(LocalDate.parse(value).toString() == value) {
                "Fecha de jornada no válida."
            }
            value
        }.toSet()
    }
    // A missing trip_name becomes an empty string, and longer names are cut to 180 characters.
    return CircuitReservationRecord(
        groupId, revision, circuitRevision, status, segments,
        optString("trip_name", "").take(180), dates,
    )
}

internal fun parseCircuitReservationList(
    json: JSONObject,
    companyId: Long,
): CircuitReservationSnapshot {
    json.validateReservationEnvelope(companyId)
    val array = json.optJSONArray("reservations") ?: error("Falta la lista de reservas.")
    require(array.length() <= 50_000) { "Lista de reservas incompleta." }
    val records = (0 until array.length()).map {
        val item = array.optJSONObject(it) ?: error("Reserva no válida.")
        item.parseReservation()
    }
    // Group ids must be unique, so two records that both carry group 7 reject the whole list.
    require(records.map(CircuitReservationRecord::groupId).distinct().size == records.size) {
        "Lista de reservas duplicada."
    }
    return CircuitReservationSnapshot(companyId, records)
}

internal fun parseCircuitReservationDetail(
    json: JSONObject,
    companyId: Long,
    groupId: Long,
): CircuitReservationDetail {
    json.validateReservationEnvelope(companyId)
    require(groupId > 0 && json.optLong("trip_group_id", 0) == groupId) {
        "La respuesta corresponde a otro circuito."
    }
    val circuitRevision = json.optString("circuit_revision", "")
    // The reservation key must be present even when its value is null, so an explicit null can be
    // told apart from an omitted field.
    require(circuitRevision.matches(revisionPattern) && json.has("reservation")) {
        "No se pudo verificar el circuito."
    }
    // A JSON null means the circuit currently has no reservation, and the detail then carries a
    // null record.
    val record = if (json.isNull("reservation")) null else {
        val item = json.optJSONObject("reservation") ?: error("Reserva no válida.")
        item.parseReservation()
    }
    // A returned reservation must belong to the requested group and refer to the same circuit
    // revision as the envelope.
    require(record == null || (record.groupId == groupId &&
        record.circuitRevision == circuitRevision)) {
        "La reserva no coincide con el circuito."
    }
    return CircuitReservationDetail(companyId, groupId, circuitRevision, record)
}

/**
 * Writes the same four keys that parseReservation reads, without checking the values.
 */
internal fun reservationSegmentJson(segments: List<CircuitReservationSegment>): JSONArray =
    JSONArray().apply { segments.forEach { put(JSONObject()
        .put("resource_type", it.resourceType)
        .put("resource_id", it.resourceId)
        .put("start_at", it.startAt)
        .put("end_at", it.endAt)) }
    }

internal fun parseCircuitOccupancy(json: JSONObject, companyId: Long): CircuitReservationSnapshot {
    // The comparisons need real JSON booleans, so the string "true" fails, and next_after_group_id
    // must be present and null, showing there is no further page.
    require(json.opt("automatic") == true && json.opt("has_more") == false &&
        json.has("next_after_group_id") && json.isNull("next_after_group_id")) {
        "No se pudo comprobar toda la disponibilidad de circuitos."
    }
    val snapshot = parseCircuitReservationList(json, companyId)
    // A single needs_review or released record makes the whole occupancy check fail.
    require(snapshot.records.all { it.status == "active" }) {
        "La disponibilidad de circuitos no está actualizada."
    }
    return snapshot
}

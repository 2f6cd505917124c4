/*
 * Checks server JSON for circuit documents before the app uses it. Every check goes through
 * circuitRequire, so any mismatch throws IllegalArgumentException with the same user-facing
 * message. parseCircuitDocumentAcknowledgement is the entry point. It checks the envelope, parses
 * the embedded current document and the journey list, and then compares both with the
 * PendingCircuitDocument that was sent. Dates must be canonical ISO strings and hashes must be 64
 * hex characters.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.parseDocument
import java.time.LocalDate
import org.json.JSONObject

// Solo se aceptan respuestas del contrato `circuit-deca-v1`.
private const val CIRCUIT_DOCUMENT_CONTRACT = "circuit-deca-v1"
/**
 * Used with matches, so the whole string must be exactly 64 hex digits in either case.
 */
internal val circuitHash = Regex("[a-fA-F0-9]{64}")

internal fun circuitRequire(value: Boolean) {
    require(value) { "No se pudo verificar la hoja del circuito. Conserva el intento y actualiza antes de continuar." }
}

internal fun circuitDay(value: String): String {
    // A parse exception becomes false instead of escaping, so malformed dates and dates that don't
    // print back identically fail the same way.
    circuitRequire(runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false))
    return value
}

internal fun circuitEnvelope(json: JSONObject, companyId: Long, circuitId: Long) {
    // opt must return Boolean true itself, so a string "true" or the number 1 for ok is rejected.
    circuitRequire(
        companyId > 0 && circuitId > 0 && json.opt("ok") == true &&
            json.optString("contract") == CIRCUIT_DOCUMENT_CONTRACT &&
            json.optLong("company_id") == companyId && json.optLong("circuit_id") == circuitId
    )
}

internal fun parseCircuitJourneys(json: JSONObject, circuitId: Long): List<CircuitDocumentJourney> {
    val array = json.getJSONArray("journeys")
    // getJSONArray throws if the key is missing; an empty list or more than 500 journeys is
    // rejected here.
    circuitRequire(array.length() in 1..500)
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val id = item.optLong("id")
        val revision = item.optString("mobile_revision")
        // optLong yields 0 for a missing id, so id > 0 also rules out absent ids. The update flag
        // may be a boolean, 0/1 as Int or Long, or "0"/"1"; anything else, such as "true", fails.
        circuitRequire(
            id > 0 && item.optLong("trip_group_id") == circuitId && revision.isNotBlank() &&
                item.has("deca_document_id") && item.has("deca_needs_update") &&
                item.opt("deca_needs_update") in setOf(true, false, 0, 1, 0L, 1L, "0", "1")
        )
        val date = circuitDay(item.optString("date"))
        CircuitDocumentJourney(
            id = id,
            date = date,
            revision = revision,
            documentId = item.optLong("deca_document_id"),
            needsUpdate = item.opt("deca_needs_update") in setOf(true, 1, 1L, "1")
        )
    }.also { rows ->
        circuitRequire(rows.map(CircuitDocumentJourney::id).distinct().size == rows.size)
    }
}

internal fun parseCircuitCurrent(
    json: JSONObject,
    companyId: Long,
    circuitId: Long
): CircuitCurrentDocument {
    val hash = json.optString("snapshot_hash")
    val start = circuitDay(json.optString("period_start"))
    val end = circuitDay(json.optString("period_end"))
    // Both dates are canonical yyyy-MM-dd, so string comparison orders them like dates.
    // superseded_by_id must read as 0, which optLong also gives when the key is absent.
    circuitRequire(
        json.optLong("id") > 0 && json.optLong("company_id") == companyId &&
            json.optLong("circuit_id") == circuitId && circuitHash.matches(hash) &&
            start <= end && json.optInt("version") > 0 &&
            json.opt("is_current") in setOf(true, 1, 1L) &&
            json.optLong("superseded_by_id") == 0L
    )
    // Reutiliza el parser ordinario de documentos.
    return CircuitCurrentDocument(parseDocument(json), hash, start, end)
}

internal fun parseCircuitDocumentAcknowledgement(
    json: JSONObject,
    pending: PendingCircuitDocument
): CircuitDocumentAcknowledgement {
    val preview = pending.preview
    val body = pending.body()
    circuitEnvelope(json, preview.companyId, preview.circuitId)
    // The request_id echoed back must equal the one in the body that was sent, and the snapshot
    // hash must match the preview.
    circuitRequire(
        json.optString("request_id") == body.getString("request_id") &&
            circuitHash.matches(json.optString("revision")) &&
            json.optString("snapshot_hash") == preview.snapshotHash &&
            json.opt("reused") is Boolean && json.opt("replayed") is Boolean
    )
    val current = parseCircuitCurrent(
        json.getJSONObject("document"), preview.companyId, preview.circuitId
    )
    val document = current.document
    val journeys = parseCircuitJourneys(json, preview.circuitId)
    // Journeys are compared as sets of (id, date) pairs, so order is ignored. Each journey must
    // now point at the returned document and must not need an update.
    circuitRequire(
        current.snapshotHash == preview.snapshotHash &&
            current.periodStart == preview.periodStart && current.periodEnd == preview.periodEnd &&
            journeys.map { it.id to it.date }.toSet() ==
            preview.journeys.map { it.id to it.date }.toSet() &&
            journeys.all { it.documentId == document.id && !it.needsUpdate }
    )
    // With no earlier document, the result must be version 1 and replace nothing. For a
    // rectification of version 3 with id 40, it must be a new id at version 4 that replaces 40.
    // Otherwise the server must have reused the same document.
    preview.current?.let { currentBefore ->
        if (preview.needsRectification) {
            circuitRequire(
                document.id != currentBefore.document.id &&
                    document.replacesDocumentId == currentBefore.document.id &&
                    document.version == currentBefore.document.version + 1 &&
                    document.modificationReason.replace(Regex("\\s+"), " ").trim() ==
                    body.optString("modification_reason")
            )
        } else {
            circuitRequire(
                document.id == currentBefore.document.id &&
                    document.version == currentBefore.document.version &&
                    json.getBoolean("reused")
            )
        }
    } ?: circuitRequire(document.version == 1 && document.replacesDocumentId == 0L)
    return CircuitDocumentAcknowledgement(
        document = document,
        journeys = journeys,
        reused = json.getBoolean("reused"),
        replayed = json.getBoolean("replayed")
    )
}

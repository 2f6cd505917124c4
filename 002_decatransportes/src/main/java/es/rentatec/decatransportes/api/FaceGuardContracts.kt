/*
 * Builds request bodies for a remote guard service and checks its JSON replies against the
 * requesting company and invoice. status and reservation first call validate, which requires ok
 * true, version 1 and matching ids, then check their own fields. Any failed require throws
 * IllegalArgumentException.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.HexFormat

object FaceGuardContracts {
    /**
     * Maximum decoded response size in bytes; it also sets the Base64 length cap in status.
     */
    const val LIMIT = 2_000_000
    private val hash = Regex("[0-9a-f]{64}")

    fun hash(bytes: ByteArray): String = HexFormat.of()
        .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Both ids must be positive and the action one of five names, or require throws before any
     * JSON is built.
     */
    fun body(action: String, companyId: Long, invoiceId: Long) = require(companyId > 0 && invoiceId > 0
            && action in setOf("status", "reserve", "begin_attempt", "record_response", "record_response_recovery"))
        .run { JSONObject().put("action", action).put("company_id", companyId).put("invoice_id", invoiceId) }

    fun validate(json: JSONObject, companyId: Long, invoiceId: Long) = require(
        json.opt("ok") == true && json.optInt("face_guard_version") == 1
        && json.optLong("company_id") == companyId && json.optLong("invoice_id") == invoiceId) {
        "No se pudo verificar la respuesta de esta empresa y factura."
    }

    fun status(json: JSONObject, companyId: Long, invoiceId: Long): FaceGuardStatus {
        validate(json, companyId, invoiceId)
        val state = json.optString("state")
        require(state in setOf("not_started", "reserved", "attempt_started")) {
            "Estado de presentación no válido."
        }
        val signed = json.optString("signed_sha256").takeIf(String::isNotEmpty)
        require(signed == null || hash.matches(signed)) { "Huella de factura no válida." }
        val encoded = json.optString("response_base64").takeIf(String::isNotEmpty)
        // Limits the text before decoding: (2,000,000 + 2) / 3 = 666,667 groups of 4 characters,
        // or 2,666,668 characters.
        require(encoded == null || encoded.length <= ((LIMIT + 2) / 3) * 4) {
            "La respuesta FACe supera el límite admitido."
        }
        val response = encoded?.let(Base64.getDecoder()::decode)
        val storedAt = json.optString("response_recorded_at_utc").takeIf(String::isNotEmpty)
            ?.let(Instant::parse)
        // A decoded response is only accepted in attempt_started, with a signed hash and a time, 1
        // to LIMIT bytes, and a response_sha256 equal to its lowercase hex hash.
        require(response == null || (state == "attempt_started" && signed != null && storedAt != null
                && response.size in 1..LIMIT && json.optString("response_sha256") == hash(response))) {
            "La evidencia de presentación no coincide."
        }
        // A recorded time with no response is rejected, so the two are present or absent together.
        require(response != null || storedAt == null) { "La respuesta de presentación está incompleta." }
        return FaceGuardStatus(state, signed, response, storedAt)
    }

    fun reservation(json: JSONObject, companyId: Long, invoiceId: Long): FaceGuardReservation {
        validate(json, companyId, invoiceId)
        // Checked first so that a string value is refused rather than read by getBoolean.
        require(json.opt("reserved") is Boolean) { "La reserva no fue confirmada." }
        val reserved = json.getBoolean("reserved")
        val capability = json.optString("capability").takeIf(String::isNotEmpty)
        val state = json.optString("state").takeIf(String::isNotEmpty)
        // A granted reservation needs a hash-shaped capability and no state; a refused one needs
        // no capability and an existing reserved or attempt_started state.
        val valid = if (reserved) capability?.let(hash::matches) == true && state == null
        else capability == null && state in setOf("reserved", "attempt_started")
        require(valid) { "La respuesta de reserva no es válida." }
        return FaceGuardReservation(reserved, capability, state)
    }
}

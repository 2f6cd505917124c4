/*
 * Holds one frozen request to create or revise a standalone circuit document and checks the
 * server's acknowledgement against it. fromFrozen validates the payload once and keeps its exact
 * text; restore serializes a JSONObject and passes it through the same checks. Because acknowledge
 * hashes that stored text, the request must be sent exactly as bodyText returns it. acknowledge
 * checks the header, body hash, snapshot fields, journeys and document in that order, throws on
 * the first mismatch, and returns a copy of the response only when every check passes.
 */
package es.rentatec.decatransportes.util

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class StandaloneCircuitAttempt private constructor(
    val accountId: Long,
    val companyId: Long,
    val membershipId: Long,
    val expectedVersion: Int,
    private val payload: String
) {
    /**
     * Parses the stored text on every call, so editing the returned object never changes the
     * payload that gets hashed.
     */
    fun body(): JSONObject = JSONObject(payload)
    fun bodyText(): String = payload
    val requestId: String get() = body().getString("request_id")

    // Checks that the server acknowledgement matches exactly what was sent before accepting it.
    fun acknowledge(response: JSONObject): JSONObject {
        val body = body()
        // Requires exactly 64 lowercase hex characters, so an uppercase digest fails.
        val hashOk = response.optString("snapshot_hash").matches(Regex("^[a-f0-9]{64}$"))
        // opt("ok") must be a real boolean true, so the string "true" fails; a missing company_id
        // reads as 0 and never equals the positive companyId.
        val header = response.opt("ok") == true &&
            response.optString("contract") == "standalone-circuit-v1" &&
            response.optLong("company_id") == companyId &&
            response.optString("request_id") == requestId &&
            response.opt("replayed") is Boolean &&
            hashOk
        if (!header) throw IllegalArgumentException("No se pudo verificar la respuesta. Se conserva el intento para evitar duplicados.")
        // Formatting a negative byte with %02x gives its unsigned value, so -1 becomes "ff" and
        // the result is always 64 hex characters.
        val sent = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
        if (response.optString("request_body_sha256") != sent) throw IllegalArgumentException("El acuse no corresponde al cuerpo enviado.")
        val snapshot = response.optJSONObject("snapshot") ?: throw IllegalStateException("Faltan datos confirmados; se conserva el intento.")
        listOf("circuit_name", "period_start", "period_end", "operation_scope").forEach {
            // A field missing on both sides reads as "" and counts as a match.
            if (normalized(body.optString(it)) != normalized(snapshot.optString(it))) throw IllegalArgumentException("El circuito confirmado no coincide con lo enviado.")
        }
        val sentItems: JSONArray = body.optJSONArray("journeys") ?: throw IllegalStateException("Faltan jornadas enviadas.")
        val returnedItems: JSONArray = snapshot.optJSONArray("journeys") ?: throw IllegalStateException("Faltan jornadas confirmadas.")
        // Journeys are compared by index, so the server must return them in the order they were
        // sent.
        if (sentItems.length() != returnedItems.length()) throw IllegalArgumentException("Las jornadas confirmadas no coinciden.")
        for (i in 0 until sentItems.length()) {
            val a = sentItems.getJSONObject(i); val b = returnedItems.getJSONObject(i)
            listOf("date", "contractor_name", "origin", "destination", "service_type", "detail", "stops").forEach {
                if (normalized(a.optString(it)) != normalized(b.optString(it))) throw IllegalArgumentException("Los datos de una jornada no coinciden.")
            }
            // identifier makes "12.345.678-k" and "12345678K" compare equal.
            listOf("contractor_tax_id", "vehicle_plate").forEach {
                if (identifier(a.optString(it)) != identifier(b.optString(it))) throw IllegalArgumentException("La identidad o matrícula de una jornada no coincide.")
            }
            // A missing id reads as 0, so a secondary driver absent on both sides matches.
            listOf("driver_membership_id", "secondary_driver_membership_id").forEach {
                if (a.optLong(it) != b.optLong(it)) throw IllegalArgumentException("El conductor confirmado no coincide.")
            }
        }
        val document = response.optJSONObject("document") ?: throw IllegalStateException("Falta el documento confirmado; se conserva el intento.")
        // Ties the document to this company, to the same hash and period as the snapshot, and to
        // the expected version; it must also be current and have a non-blank pdf_url.
        val documentOk = document.optLong("id") > 0 &&
            document.optLong("company_id") == companyId &&
            document.opt("standalone_circuit") == true &&
            document.opt("is_current") == true &&
            document.optString("snapshot_hash") == response.optString("snapshot_hash") &&
            document.optString("period_start") == snapshot.optString("period_start") &&
            document.optString("period_end") == snapshot.optString("period_end") &&
            document.optInt("version") == expectedVersion &&
            document.optString("pdf_url").isNotBlank()
        if (!documentOk) throw IllegalArgumentException("El documento confirmado no coincide con esta empresa; se conserva el intento.")
        if (body.optString("action") == "create" && document.optInt("version") != 1) {
            throw IllegalArgumentException("La versión del documento no coincide.")
        }
        // For a revision, a missing replaces_document_id reads as 0 on either side, and reasons
        // are compared after trimming.
        if (body.optString("action") == "revise" &&
            (document.optLong("replaces_document_id") != body.optLong("replaces_document_id") ||
                document.optString("modification_reason").trim() != body.optString("modification_reason").trim())
        ) throw IllegalArgumentException("La rectificación no coincide con el documento original.")
        // Re-parsing gives the caller an independent copy of the response.
        return JSONObject(response.toString())
    }

    /**
     * Turns CRLF or a lone CR into LF and then trims, so "a\r\nb " becomes "a\nb".
     */
    private fun normalized(value: String): String = value.replace("\r\n", "\n").replace("\r", "\n").trim()

    // Compares tax ids and plates ignoring spaces, dots, dashes and case.
    private fun identifier(value: String): String = normalized(value).filterNot { it.isWhitespace() || it == '.' || it == '-' }.uppercase()

    companion object {
        // The output of body.toString() becomes the frozen text that will be hashed.
        fun restore(
            accountId: Long,
            companyId: Long,
            membershipId: Long,
            body: JSONObject,
            expectedVersion: Int = 1
        ): StandaloneCircuitAttempt = fromFrozen(accountId, companyId, membershipId, body.toString(), expectedVersion)

        // Each failed require throws IllegalArgumentException. The payload is stored exactly as
        // given and is never re-serialized.
        fun fromFrozen(
            accountId: Long,
            companyId: Long,
            membershipId: Long,
            payload: String,
            expectedVersion: Int = 1
        ): StandaloneCircuitAttempt {
            val body = JSONObject(payload)
            require(accountId > 0 && companyId > 0 && membershipId > 0 && body.optLong("company_id") == companyId)
            val allowed = setOf(
                "action", "company_id", "request_id", "client_platform", "app_version", "circuit_name",
                "period_start", "period_end", "operation_scope", "journeys", "replaces_document_id",
                "expected_snapshot_hash", "modification_reason"
            )
            // Any key outside this set is rejected, but allowed keys may be absent.
            require(body.keySet().all { it in allowed })
            require(body.optString("action") in setOf("create", "revise") && body.optString("client_platform") == "windows")
            val id = body.optString("request_id")
            // The round trip only accepts the canonical lowercase form: an uppercase UUID, or a
            // short form such as "1-1-1-1-1", parses but prints differently and is rejected.
            require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false))
            // A missing journeys array counts as 0 and fails the 1..500 range.
            require(body.optInt("app_version") > 0 && (body.optJSONArray("journeys")?.length() ?: 0) in 1..500)
            // A create must expect version 1, and a revise must expect version 2 or higher.
            require(
                (body.optString("action") == "create" && expectedVersion == 1) ||
                    (body.optString("action") == "revise" && expectedVersion >= 2)
            )
            return StandaloneCircuitAttempt(accountId, companyId, membershipId, expectedVersion, payload)
        }
    }
}

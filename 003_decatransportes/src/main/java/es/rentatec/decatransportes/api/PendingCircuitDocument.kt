/*
 * Freezes a circuit-document confirmation request built from a checked preview, so it can be
 * stored as JSON and sent later. create checks the preview and the reason, then builds the request
 * body once with a new request id. restore rebuilds the object from stored JSON only after
 * checking that the body still agrees with the preview, company and circuit. The body is kept as a
 * string and parsed again on each access, so a caller changing a returned JSONObject cannot change
 * the stored request.
 */
package es.rentatec.decatransportes.api

import java.util.UUID
import org.json.JSONObject

class PendingCircuitDocument private constructor(
    val preview: CircuitDocumentPreview,
    private val frozenBody: String
) {
    val companyId: Long
        get() = preview.companyId
    val circuitId: Long
        get() = preview.circuitId

    /**
     * Each call parses a new JSONObject, so edits to the result never reach frozenBody.
     */
    fun body(): JSONObject = JSONObject(frozenBody)
    fun json(): JSONObject = JSONObject()
        .put("preview", preview.json())
        .put("body", body())

    companion object {
        fun create(
            preview: CircuitDocumentPreview,
            reason: String = ""
        ): PendingCircuitDocument {
            // Rejects previews that are not in circuit mode, cannot be confirmed, or have blockers
            // or legacy documents; the first blocker's message, if there is one, becomes the error
            // text.
            require(
                preview.documentMode == "circuit" &&
                    preview.canConfirm &&
                    preview.blockers.isEmpty() &&
                    preview.legacyDocumentIds.isEmpty()
            ) { preview.blockers.firstOrNull()?.message ?: "Revisa el circuito antes de generar su hoja." }
            // Collapses whitespace runs, so "  a \n b " becomes "a b" (3 characters) before the
            // length check.
            val normalizedReason = reason.replace(Regex("\\s+"), " ").trim()
            require(
                !preview.needsRectification || normalizedReason.length in 5..500
            ) { "Indica un motivo del cambio de 5 a 500 caracteres." }
            val body = JSONObject()
                .put("action", "confirm")
                .put("company_id", preview.companyId)
                .put("circuit_id", preview.circuitId)
                .put("expected_revision", preview.revision)
                .put("request_id", UUID.randomUUID().toString())
                .put("client_platform", "windows")
                .put("app_version", 222)
            if (preview.needsRectification) {
                body.put("modification_reason", normalizedReason)
            }
            return PendingCircuitDocument(preview, body.toString())
        }

        /** Restaura una hoja pendiente comprobando que su cuerpo coincide con la vista previa y el circuito. */
        fun restore(
            json: JSONObject,
            companyId: Long,
            circuitId: Long
        ): PendingCircuitDocument {
            val preview = CircuitDocumentPreview.parse(json.getJSONObject("preview"), companyId, circuitId)
            val body = json.getJSONObject("body")
            // The request id must survive a parse-and-print through UUID unchanged, and only the
            // keys create can write are accepted.
            circuitRequire(
                body.optString("action") == "confirm" &&
                    body.optLong("company_id") == companyId &&
                    body.optLong("circuit_id") == circuitId &&
                    body.optString("expected_revision") == preview.revision &&
                    body.optString("client_platform") == "windows" &&
                    body.optInt("app_version") > 0 &&
                    runCatching {
                        UUID.fromString(body.getString("request_id")).toString() == body.getString("request_id")
                    }.getOrDefault(false) &&
                    body.keySet().all {
                        it in setOf(
                            "action",
                            "company_id",
                            "circuit_id",
                            "expected_revision",
                            "request_id",
                            "client_platform",
                            "app_version",
                            "modification_reason"
                        )
                    }
            )
            // Only trims the ends, without create's whitespace collapsing.
            circuitRequire(
                !preview.needsRectification ||
                    body.optString("modification_reason").trim().length in 5..500
            )
            return PendingCircuitDocument(preview, body.toString())
        }
    }
}

/*
 * Builds a frozen "confirm" request for a circuit document from a preview, stores it with json()
 * and rebuilds it with restore(). create checks that the preview allows confirmation and, when
 * rectification is needed, that a reason is given. It then serializes the body once, with a new
 * random request_id. restore accepts a stored body only if its fields match the given company and
 * circuit, the preview's revision and a fixed set of keys.
 */
package es.rentatec.decatransportes.api

import java.util.UUID
import org.json.JSONObject

/**
 * Operación persistible del documento unificado de circuito.
 *
 * La confirmación conserva el cuerpo congelado: un reintento vuelve a enviar
 * el mismo contenido y el mismo request_id. La vista previa aporta el contexto
 * necesario para validar ese cuerpo al restaurarlo.
 */
class PendingCircuitDocument private constructor(
    val preview: CircuitDocumentPreview,
    private val frozenBody: String
) {
    val companyId: Long get() = preview.companyId
    val circuitId: Long get() = preview.circuitId
    /**
     * Each call parses frozenBody again, so changes a caller makes to the returned object never
     * reach later retries.
     */
    fun body(): JSONObject = JSONObject(frozenBody)

    /**
     * Nests the preview and the body under the exact keys "preview" and "body" that restore reads
     * back.
     */
    fun json(): JSONObject = JSONObject()
        .put("preview", preview.json())
        .put("body", body())

    companion object {
        fun create(preview: CircuitDocumentPreview, reason: String = ""): PendingCircuitDocument {
            require(preview.canConfirm && preview.blockers.isEmpty() && preview.legacyDocumentIds.isEmpty()) {
                // Uses the first blocker's message when there is one, and a generic hint
                // otherwise.
                preview.blockers.firstOrNull()?.message ?: "Revisa el circuito antes de generar su hoja."
            }
            // Collapses whitespace runs and trims, e.g. "  cambio\n de  ruta " becomes "cambio de
            // ruta" (14 characters).
            val clean = reason.replace(Regex("\\s+"), " ").trim()
            require(!preview.needsRectification || clean.length in 5..500) {
                "Indica un motivo del cambio de 5 a 500 caracteres."
            }
            // request_id is created only here. Because the body is frozen as a string, every retry
            // sends the same id.
            val body = JSONObject()
                .put("action", "confirm")
                .put("company_id", preview.companyId)
                .put("circuit_id", preview.circuitId)
                .put("expected_revision", preview.revision)
                .put("request_id", UUID.randomUUID().toString())
                .put("client_platform", "windows")
                .put("app_version", 216)
            if (preview.needsRectification) body.put("modification_reason", clean)
            return PendingCircuitDocument(preview, body.toString())
        }

        fun restore(json: JSONObject, companyId: Long, circuitId: Long): PendingCircuitDocument {
            val preview = CircuitDocumentPreview.parse(json.getJSONObject("preview"), companyId, circuitId)
            val body = json.getJSONObject("body")
            // The round-trip comparison rejects strings that UUID.fromString accepts but that are
            // not in canonical form, such as uppercase ones. A missing key throws, and runCatching
            // turns that into false.
            val validRequestId = runCatching { UUID.fromString(body.getString("request_id")).toString() == body.getString("request_id") }
                .getOrDefault(false)
            circuitRequire(
                body.optString("action") == "confirm" &&
                    body.optLong("company_id") == companyId &&
                    body.optLong("circuit_id") == circuitId &&
                    body.optString("expected_revision") == preview.revision &&
                    body.optString("client_platform") == "windows" &&
                    body.optInt("app_version") > 0 &&
                    validRequestId &&
                    body.keySet().all { it in setOf("action", "company_id", "circuit_id", "expected_revision", "request_id", "client_platform", "app_version", "modification_reason") }
            )
            circuitRequire(!preview.needsRectification || body.optString("modification_reason").trim().length in 5..500)
            return PendingCircuitDocument(preview, body.toString())
        }
    }
}

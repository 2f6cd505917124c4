/*
 * Holds a pending VERI*FACTU operation on an invoice as a raw JSON string and validates it fully
 * at construction, so create and restore pass the same checks. The constructor parses raw and
 * reads the ids, the action and request_id. init then checks the UUID form, the reason length, the
 * confirmation flag, the replacement rules and the allowed keys, and a failed check throws. RETRY
 * and RECONCILE point at record_id, while other actions point at parent_record_id.
 */
package es.rentatec.decatransportes.api

import java.util.UUID
import org.json.JSONObject

class PendingVerifactuOperation private constructor(private val raw: String) {
    private val payload = JSONObject(raw)
    val companyId = payload.strictLong("company_id", 1L)
    val invoiceId = payload.strictLong("invoice_id", 1L)
    /**
     * The value must equal the wire value of exactly one entry. No match, or more than one,
     * throws.
     */
    val action = VerifactuAction.entries.singleOrNull { it.wire == payload.opt("action") }
        ?: error("La operación VERI*FACTU pendiente no es válida.")
    val recordId = payload.strictLong(if (action in setOf(VerifactuAction.RETRY, VerifactuAction.RECONCILE)) "record_id" else "parent_record_id", 1L)
    val key = payload.strictText("request_id", 36)

    init {
        // Accepts only the canonical text form, since the key must survive a parse-and-print round
        // trip unchanged.
        require(runCatching { UUID.fromString(key).toString() == key }.getOrDefault(false)) { "La clave de operación no es válida." }
        // Length is measured after trimming, so "  ok  " counts as 2 characters and fails.
        require(payload.strictText("reason", 500).trim().length >= 5) { "Explica el motivo de la operación (entre 5 y 500 caracteres)." }
        // Requires the JSON boolean true. A string "true" does not compare equal and fails.
        require(payload.opt("record_only_confirmed") == true) { "Confirma que la operación afecta al registro fiscal y conserva la factura." }
        if (action == VerifactuAction.SUBSANATE) {
            val replacement = payload.optJSONObject("replacement") ?: error("Faltan los datos de subsanación.")
            val fields = replacement.keySet()
            // An empty replacement object is rejected, as is any key other than description or
            // customer_name.
            require(fields.isNotEmpty() && fields.all { it in setOf("description", "customer_name") }) {
                "La subsanación técnica sólo permite corregir el concepto o el nombre del destinatario."
            }
            fields.forEach {
                // Limits are 500 for description and 120 for customer_name.
                require(replacement.strictText(it, if (it == "description") 500 else 120).isNotBlank()) { "Completa los datos de subsanación." }
            }
        } else {
            // Other actions must not carry replacement at all, even an empty one.
            require(!payload.has("replacement")) { "Esta operación no admite cambios de datos." }
        }
        val allowed = setOf("action", "company_id", "invoice_id", "record_id", "parent_record_id", "request_id", "reason", "record_only_confirmed", "replacement")
        require(payload.keySet().all { it in allowed }) { "La operación contiene campos desconocidos." }
        // La operación sólo puede llevar uno de los dos identificadores de registro.
        val pointerName = if (action in setOf(VerifactuAction.RETRY, VerifactuAction.RECONCILE)) "parent_record_id" else "record_id"
        require(!payload.has(pointerName)) { "La operación identifica dos registros distintos." }
    }

    fun body(): JSONObject = JSONObject(raw)

    companion object {
        // Does no checks of its own. The constructor's init validates the result. Passing a stored
        // key repeats the same request id.
        fun create(
            companyId: Long,
            invoiceId: Long,
            recordId: Long,
            action: VerifactuAction,
            reason: String,
            replacement: Map<String, String> = emptyMap(),
            key: String = UUID.randomUUID().toString()
        ): PendingVerifactuOperation {
            val body = JSONObject()
                .put("company_id", companyId)
                .put("invoice_id", invoiceId)
                .put("action", action.wire)
                .put("request_id", key)
                .put("reason", reason.trim())
                .put("record_only_confirmed", true)
            body.put(if (action in setOf(VerifactuAction.RETRY, VerifactuAction.RECONCILE)) "record_id" else "parent_record_id", recordId)
            // An empty map leaves replacement out, which init then rejects for SUBSANATE.
            if (replacement.isNotEmpty()) body.put("replacement", JSONObject(replacement.mapValues { it.value.trim() }))
            return PendingVerifactuOperation(body.toString())
        }

        // Goes through the same constructor checks as create.
        fun restore(body: JSONObject): PendingVerifactuOperation = PendingVerifactuOperation(body.toString())
    }
}

/*
 * Holds one queued workshop write as fixed JSON text: the given payload plus company_id, action
 * and request_key. body() returns a fresh copy on each call. restore rebuilds a request from such
 * a body and keeps its key, so the rebuilt body sends the same request_key as before.
 */
package es.rentatec.decatransportes.api

import java.util.UUID

import org.json.JSONObject

class WorkshopPendingRequest(
    val companyId: Long,
    val action: String,
    payload: JSONObject,
    val key: String = UUID.randomUUID().toString(),
) {
    /**
     * Declared before raw, so a bad company id or an unknown action fails before any JSON is
     * built.
     */
    init {
        require(companyId > 0 && action in setOf("save_part", "save_order", "move_stock")) {
            "Operación de taller incompatible."
        }
    }

    /**
     * The payload is copied through its string form and stored as a String. Later changes to the
     * caller's object or to a returned body therefore leave this request unchanged.
     */
    private val raw = JSONObject(payload.toString()).apply {
        put("company_id", companyId)
        put("action", action)
        put("request_key", key)
    }.toString()

    fun body(): JSONObject = JSONObject(raw)

    companion object {
        // Bad fields throw invalid_workshop_response, while a key that UUID.fromString rejects
        // throws IllegalArgumentException.
        fun restore(body: JSONObject): WorkshopPendingRequest {
            val companyId = body.integer("company_id", 1)
            val action = body.text("action", 20, false)
            val key = body.text("request_key", 36, false)
            require(runCatching { UUID.fromString(key) }.isSuccess) {
                "Identificador de envío pendiente incompatible."
            }
            return WorkshopPendingRequest(companyId, action, body, key)
        }
    }
}

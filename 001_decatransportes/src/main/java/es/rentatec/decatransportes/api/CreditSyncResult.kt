/*
 * Parses the reply to a check on a pending top-up. The request id and purchase state are checked
 * first, then the same JSON must also pass full CreditStatus validation.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

data class CreditSyncResult(
    val status: CreditStatus,
    val requestId: String,
    val state: String,
) {
    companion object {
        fun parse(json: JSONObject, companyId: Long, expectedRequestId: String): CreditSyncResult {
            require(json.optString("request_id") == expectedRequestId) {
                "No se pudo confirmar la recarga pendiente."
            }
            val state = json.optString("purchase_state")
            require(state in setOf("pending", "paid", "closed_unpaid", "not_found")) {
                "El estado de la recarga no se pudo confirmar."
            }
            // The expected request id is used here, since it was already shown equal to the
            // reply's.
            return CreditSyncResult(CreditStatus.parse(json, companyId), expectedRequestId, state)
        }
    }
}

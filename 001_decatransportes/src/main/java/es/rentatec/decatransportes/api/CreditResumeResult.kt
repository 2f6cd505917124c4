/*
 * Parses the server's response for resuming a company credit purchase. The company's credit status
 * is parsed first, and then purchase_state is checked against five allowed values. Every state
 * except "none" requires a request id, and a checkout URL is built only for "pending". Any invalid
 * field raises an exception with the same user-facing message.
 */
package es.rentatec.decatransportes.api

import java.util.UUID
import org.json.JSONObject

data class CreditResumeResult(
    val status: CreditStatus,
    val state: String,
    val requestId: String?,
    val checkoutUrl: String?
) {
    companion object {
        fun parse(json: JSONObject, companyId: Long): CreditResumeResult {
            val status = CreditStatus.parse(json, companyId)
            // An absent purchase_state becomes an empty string, which the set check rejects.
            val state = json.optString("purchase_state")
            require(
                state in setOf(
                    "none", "pending", "pending_review", "paid", "closed_unpaid"
                )
            ) {
                "No se pudo confirmar la recarga de la empresa."
            }
            // Any state other than "none" needs a canonical version-4 UUID as request id.
            val requestId = if (state == "none") {
                null
            } else {
                json.optString("request_id")
                    .takeIf { id -> runCatching { UUID.fromString(id).toString() == id && UUID.fromString(id).version() == 4 }.getOrDefault(false) }
                    ?: throw IllegalArgumentException("No se pudo confirmar la recarga de la empresa.")
            }
            return CreditResumeResult(
                status = status,
                state = state,
                requestId = requestId,
                checkoutUrl = if (state == "pending") {
                    // checkNotNull cannot fail here, because "pending" is not "none", so requestId
                    // was validated above.
                    creditCheckoutUrl(json, companyId, checkNotNull(requestId))
                } else {
                    null
                }
            )
        }
    }
}

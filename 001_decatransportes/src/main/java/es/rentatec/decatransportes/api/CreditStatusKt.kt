/*
 * Checks server replies about a sheet top-up. The checkout URL is returned only when the reply
 * echoes this company and request id and points to Stripe's checkout over HTTPS.
 */
@file:JvmName("CreditStatusKt")

package es.rentatec.decatransportes.api

import org.json.JSONObject
import java.net.URI

fun creditCheckoutUrl(json: JSONObject, companyId: Long, requestId: String): String {
    require(json.opt("ok") == true &&
        json.optString("contract") == "vultor-creditos-v1" &&
        json.optLong("company_id", 0L) == companyId &&
        json.optString("request_id") == requestId) { "No se pudo confirmar la operación de recarga." }
    val value = json.optString("checkout_url")
    val parsed = runCatching { URI(value) }.getOrNull()
    // Port -1 means no port was written. User info such as user@ before the host is refused, and a
    // string that cannot be parsed leaves parsed null.
    require(parsed != null && parsed.scheme == "https" && parsed.host == "checkout.stripe.com" &&
        parsed.userInfo == null && (parsed.port == -1 || parsed.port == 443)) {
        "El servidor no devolvió una página válida de Stripe."
    }
    return value
}

fun creditPurchaseConflictsWithPending(error: Throwable): Boolean {
    return error is DecaApiException && error.status == 409 &&
        error.structuredRejection && error.code == "credits_purchase_pending"
}

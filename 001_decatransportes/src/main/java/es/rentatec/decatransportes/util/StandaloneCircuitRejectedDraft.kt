package es.rentatec.decatransportes.util

import java.security.MessageDigest

import org.json.JSONObject

fun verifyStandaloneRejection(attempt: StandaloneCircuitAttempt, response: JSONObject): StandaloneRejectionProof {
    val bodyHash = attempt.bodyText().sha256()
    val code = response.safeString("code", 100) ?: error("Rechazo no verificable; se conserva el intento.")
    val message = response.safeString("message", 500) ?: error("Rechazo no verificable; se conserva el intento.")
    // Every field must match exactly. Because opt returns raw values, a string "false" or a
    // numeric-string id never counts.
    val verified = response.opt("ok") == false &&
        response.opt("contract") == "standalone-circuit-v1" &&
        response.strictLong("company_id") == attempt.companyId &&
        response.strictLong("account_id") == attempt.accountId &&
        response.strictLong("membership_id") == attempt.membershipId &&
        response.opt("request_id") == attempt.requestId &&
        response.opt("request_body_sha256") == bodyHash &&
        response.opt("outcome") == "rejected" &&
        response.opt("no_commit") == true &&
        response.opt("definitive") == true &&
        response.opt("replayed") is Boolean
    require(verified) { "No se pudo verificar el rechazo; se conserva el intento." }
    return StandaloneRejectionProof(code, message, bodyHash, response.getBoolean("replayed"))
}

/**
 * Two lowercase hex digits per byte give 64 characters, the form compared against
 * request_body_sha256.
 */
internal fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray()).joinToString("") { "%02x".format(it) }

private fun JSONObject.strictLong(name: String): Long? = when (val value = opt(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

/**
 * Rejects blank text, text over max characters, and control characters other than newline and tab.
 */
private fun JSONObject.safeString(name: String, max: Int): String? =
    (opt(name) as? String)?.takeIf { it.isNotBlank() && it.length <= max && it.none { ch -> ch.code < 32 && ch != '\n' && ch != '\t' } }

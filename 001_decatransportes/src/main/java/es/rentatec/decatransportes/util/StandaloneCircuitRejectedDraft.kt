/*
 * Checks a server rejection response against the attempt that produced it and returns a proof of
 * the rejection. verifyStandaloneRejection hashes the attempt body and reads code and message
 * through safeString. It then requires every identifying field of the response to match the
 * attempt exactly, using strictLong so that ids stored as other JSON types never match. The
 * helpers are internal, so other code can reuse the same hash and value checks.
 */
package es.rentatec.decatransportes.util

import java.security.MessageDigest

import org.json.JSONObject

fun verifyStandaloneRejection(attempt: StandaloneCircuitAttempt, response: JSONObject): StandaloneRejectionProof {
    val bodyHash = attempt.bodyText().sha256()
    // Code may be up to 100 characters and message up to 500; a missing or unsafe value fails
    // before the other checks run.
    val code = response.safeString("code", 100) ?: error("Rechazo no verificable; se conserva el intento.")
    val message = response.safeString("message", 500) ?: error("Rechazo no verificable; se conserva el intento.")
    // Flags are compared with real Boolean values, so text such as "false" does not count.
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
    // getBoolean cannot fail here, because replayed was already checked to be a Boolean.
    return StandaloneRejectionProof(code, message, bodyHash, response.getBoolean("replayed"))
}

/**
 * Digests the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64 characters.
 */
internal fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray()).joinToString("") { "%02x".format(it) }

/** The SHA-256 of a stored text, in the same form as String.sha256(). */
@JvmName("sha256Of")
internal fun sha256(text: String): String = text.sha256()

/** Only a JSON Int or Long counts; any other value, text or decimal included, gives null. */
internal fun strictLong(value: Any?): Long? = when (value) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

private fun JSONObject.strictLong(name: String): Long? = strictLong(opt(name))

/**
 * Passes text that is non-blank, no longer than max and free of control characters below code 32
 * other than newline and tab; a carriage return rejects the text.
 */
internal fun safeString(value: Any?, max: Int): String? =
    (value as? String)?.takeIf { it.isNotBlank() && it.length <= max && it.none { ch -> ch.code < 32 && ch != '\n' && ch != '\t' } }

private fun JSONObject.safeString(name: String, max: Int): String? = safeString(opt(name), max)

/*
 * Holds a stored credit-document request (account, company, endpoint, JSON body) and checks server
 * replies against it. verifiedRejection accepts only a definitive, non-committing 4xx rejection,
 * and acknowledged only a success whose returned document matches the request. Both bind the reply
 * to this exact body through its SHA-256 hash and throw when any check fails.
 */
package es.rentatec.decatransportes.util

import androidx.compose.runtime.internal.StabilityInferred
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

/** Frozen credit-document transport intent retained until rejection/proof. */
@StabilityInferred(parameters = 1)
data class PendingCreditDocument(
    val accountId: Long,
    val companyId: Long,
    val endpoint: String,
    val body: String,
    val accepted: String? = null,
    val rejected: String? = null,
) {
    /**
     * Parses the body on every access, so a body without request_id makes this throw.
     */
    val requestId: String get() = JSONObject(body).getString("request_id")

    /** The attempt is known by its request id. */
    val id: String get() = requestId

    fun verifiedRejection(reply: JSONObject): JSONObject {
        // Lowercase hex, two digits per byte, giving 64 characters that must equal
        // request_body_sha256.
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(body.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // opt comparisons need real JSON booleans, so the string "false" fails; http_status must
        // be numeric, so 409 passes while "409" or 500 fail.
        val valid = reply.opt("ok") == false &&
            reply.optString("contract") == "vultor-creditos-documento-v1" &&
            reply.optString("outcome") == "rejected" &&
            reply.opt("definitive") == true && reply.opt("no_commit") == true &&
            reply.optLong("company_id") == companyId &&
            reply.optLong("account_id") == accountId &&
            reply.optString("request_id") == requestId &&
            reply.optString("request_body_sha256") == bodyHash &&
            reply.optString("code").isNotBlank() &&
            reply.opt("http_status") is Number &&
            reply.optInt("http_status") in 400..499
        require(valid) {
            "No se pudo verificar el rechazo. Se conserva el intento."
        }
        // Returns a copy parsed from the reply text rather than the caller's object.
        return JSONObject(reply.toString())
    }

    fun acknowledged(reply: JSONObject): JSONObject {
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(body.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // replayed only needs to be a Boolean; either value is accepted.
        val validReply = reply.opt("ok") == true &&
            reply.optString("contract") == "vultor-creditos-documento-v1" &&
            reply.optLong("company_id") == companyId &&
            reply.optLong("account_id") == accountId &&
            reply.optString("request_id") == requestId &&
            reply.optString("request_body_sha256") == bodyHash &&
            reply.opt("replayed") is Boolean
        require(validReply) {
            "No se pudo confirmar la hoja. Se conserva el intento para evitar duplicados."
        }
        val document = checkNotNull(reply.optJSONObject("document")) {
            "No se pudo confirmar la hoja. Se conserva el intento."
        }
        // Zero when the body names no replaced document; then the version must be 1, while
        // replacing document 17 requires replaces_document_id 17 and version 2 or higher.
        val expectedReplacement = JSONObject(body).optLong("replaces_document_id", 0)
        // A malformed URL becomes null and fails the check below instead of throwing.
        val pdfUrl = runCatching { URI(document.optString("pdf_url")) }.getOrNull()
        val valid = document.opt("id") is Number && document.optLong("id") > 0 &&
            document.opt("company_id") is Number && document.optLong("company_id") == companyId &&
            document.opt("version") is Number && document.optInt("version") >= 1 &&
            document.optLong("replaces_document_id") == expectedReplacement &&
            (if (expectedReplacement == 0L) document.optInt("version") == 1 else document.optInt("version") >= 2) &&
            pdfUrl != null && pdfUrl.scheme == "https" && pdfUrl.host?.isNotBlank() == true &&
            pdfUrl.userInfo == null
        require(valid) { "No se pudo confirmar la hoja. Se conserva el intento." }
        val originalCanarias = JSONObject(body).opt("canarias")
        // Only for this endpoint, the sent body must carry a canarias object and the reply must
        // echo it with equal content.
        if (endpoint == "create_canarias_document.php") {
            require(originalCanarias is JSONObject && document.optJSONObject("canarias")
                ?.similar(originalCanarias) == true) {
                "No se pudo confirmar la documentación de Canarias; se conserva el intento."
            }
        }
        return JSONObject(reply.toString())
    }
}

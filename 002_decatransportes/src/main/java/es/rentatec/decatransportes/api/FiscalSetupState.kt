/*
 * Holds the server's view of one company's fiscal setup, built only through parse, which validates
 * the JSON strictly. Any deviation goes through the local invalid() and throws
 * fiscal_setup_invalid_response with status 200. Small helpers do the per-field checks: exactLong,
 * text and flag. The parser also checks rules that span fields: company id and issuer must match
 * what was asked for, the readiness flags must be consistent, and active or expired states must
 * carry a certificate and an activation time.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject

data class FiscalSetupState(
    val companyId: Long,
    val issuerTaxId: String,
    val issuerName: String,
    val state: String,
    val revision: Long,
    val infrastructureReady: Boolean,
    val workerHealthy: Boolean,
    val canActivate: Boolean,
    val certificate: FiscalSetupCertificate?,
    val activatedAt: String?,
) {
    val hasActivation: Boolean get() = activatedAt != null
    /**
     * "needs_server_setup" is excluded, so only states the user can fix by uploading a certificate
     * count.
     */
    val needsCertificate: Boolean get() = state == "inactive" || state == "certificate_expired"

    companion object {
        fun parse(response: JSONObject, companyId: Long, expectedIssuerTaxId: String): FiscalSetupState {
            fun invalid(): Nothing = throw DecaApiException("fiscal_setup_invalid_response",
                "No se pudo confirmar la configuración de esta empresa. Actualiza el estado antes de continuar.",
                200)
            // Accepts only canonical non-negative decimals. The number 1 and the string "1" pass,
            // while "007", "-1" and 1.0 (rendered "1.0") return null. Digit strings too large for
            // a Long also return null via toLongOrNull.
            fun exactLong(value: Any?): Long? {
                if (value !is Number && value !is String) return null
                val text = value.toString()
                return if (text.matches(Regex("0|[1-9][0-9]*"))) text.toLongOrNull() else null
            }
            // The value must be a real JSON string within max characters. It must be non-blank
            // unless empty is true, and it may contain no control characters or DEL.
            fun text(row: JSONObject, key: String, max: Int, empty: Boolean = false): String {
                val value = row.opt(key) as? String ?: invalid()
                if (value.length > max || (!empty && value.isBlank())) invalid()
                if (value.any { it < ' ' || it == '\u007F' }) invalid()
                return value
            }
            // Only a JSON boolean is accepted; the string "true" is rejected.
            fun flag(row: JSONObject, key: String) = row.opt(key) as? Boolean ?: invalid()
            if (companyId <= 0L || response.opt("ok") != true) invalid()
            if (exactLong(response.opt("fiscal_setup_api_version")) != 1L) invalid()
            if (exactLong(response.opt("company_id")) != companyId) invalid()
            val row = response.optJSONObject("setup") ?: invalid()
            val issuer = text(row, "issuer_tax_id", 30)
            if (issuer != expectedIssuerTaxId.trim().uppercase(java.util.Locale.ROOT)) invalid()
            val state = text(row, "state", 40)
            if (state !in setOf("inactive", "active", "certificate_expired", "needs_server_setup")) invalid()
            val revision = exactLong(row.opt("revision")) ?: invalid()
            val infrastructure = flag(row, "infrastructure_ready")
            val worker = flag(row, "worker_healthy")
            val canActivate = flag(row, "can_activate")
            // A healthy worker needs infrastructure; activation needs both.
            if (worker && !infrastructure || canActivate && (!infrastructure || !worker)) invalid()
            // In org.json, isNull is true for a missing key as well as for an explicit null, so
            // either means "no certificate".
            val certificate = if (row.isNull("certificate")) {
                null
            } else {
                val value = row.optJSONObject("certificate") ?: invalid()
                val expiry = text(value, "expires_on", 10)
                // Ten characters parsed by LocalDate.parse means the date must be ISO yyyy-MM-dd,
                // such as 2030-01-31.
                if (runCatching { java.time.LocalDate.parse(expiry) }.isFailure) invalid()
                val fingerprint = text(value, "fingerprint", 64)
                // The fingerprint must be exactly 64 hex digits and is stored in lowercase.
                if (!fingerprint.matches(Regex("[a-fA-F0-9]{64}"))) invalid()
                FiscalSetupCertificate(text(value, "subject", 500), expiry,
                    fingerprint.lowercase(java.util.Locale.ROOT))
            }
            val activatedAt = if (row.isNull("activated_at")) null else text(row, "activated_at", 40)
            // States that imply a past activation must carry a certificate, an activation time and
            // a revision of at least 1.
            if (state in setOf("active", "certificate_expired") &&
                (certificate == null || activatedAt == null || revision < 1L)
            ) invalid()
            // issuer_name is read last but is still mandatory: non-blank and at most 180
            // characters.
            return FiscalSetupState(companyId, issuer, text(row, "issuer_name", 180), state,
                revision, infrastructure, worker, canActivate, certificate, activatedAt)
        }
    }
}

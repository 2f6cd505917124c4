/*
 * Validates a company's fiscal certificate, password and confirmations and builds the JSON body
 * for an activation or certificate-replacement request, then wipes the secret arrays on close.
 * Call body() before close(), because afterwards it fails.
 */
package es.rentatec.decatransportes.api

import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class FiscalSetupSubmission(
    val companyId: Long,
    val expectedIssuerTaxId: String,
    val revision: Long,
    val replacement: Boolean,
    private val certificateBytes: ByteArray,
    private val passwordChars: CharArray,
    val confirmAuthority: Boolean,
    val confirmProduction: Boolean,
    val requestId: String = UUID.randomUUID().toString(),
) : AutoCloseable {

    /**
     * Set only by close() and checked by body(), so arrays that have been zeroed are never encoded
     * and sent.
     */
    private var closed = false

    internal fun body(): JSONObject {
        check(!closed) { "El certificado ya se ha retirado de esta solicitud." }
        require(companyId > 0 && revision >= 0 && expectedIssuerTaxId.matches(Regex("[A-Z0-9]{9}"))) {
            "Revisa los datos fiscales de la empresa."
        }
        require(certificateBytes.size in 1..FISCAL_CERTIFICATE_MAX_BYTES) {
            "Selecciona un certificado .p12 o .pfx de hasta 1 MB."
        }
        require(passwordChars.size <= 1_024) { "La contraseña del certificado es demasiado larga." }
        val password = String(passwordChars)
        require(password.toByteArray().size <= 1_024) { "La contraseña del certificado es demasiado larga." }
        require(confirmAuthority && confirmProduction) {
            "Confirma tu autorización y la activación del envío a la AEAT."
        }
        // The request id must be a UUID in its canonical lowercase form.
        require(
            runCatching {
                // If fromString throws on malformed input, the result is false and the require
                // fails.
                UUID.fromString(requestId).toString() == requestId.lowercase(Locale.ROOT)
            }.getOrDefault(false)
        )
        return JSONObject()
            .put("company_id", companyId)
            .put("action", if (replacement) "replace_certificate" else "activate")
            .put("certificate_base64", Base64.getEncoder().encodeToString(certificateBytes))
            .put("password", password)
            .put("confirm_authority", true)
            .put("confirm_production", true)
            .put("expected_issuer_tax_id", expectedIssuerTaxId)
            .put("revision", revision)
            .put("request_id", requestId)
    }

    override fun close() {
        // Fills the very arrays passed to the constructor, so the caller's copies are zeroed too.
        certificateBytes.fill(0)
        passwordChars.fill('\u0000')
        closed = true
    }
}

/*
 * Validates and sends a pending invoice, then checks the server's acknowledgement.
 * createExclusiveInvoiceResponse fetches the company's billing capabilities and turns them into a
 * BillingEdition with parse. It then checks the issuing permission, the API versions and Facturae
 * payment support before any POST. After the single POST, it checks the acknowledgement against
 * the issuer, and against the VERI*FACTU grant when one was obtained. BillingEdition reduces the
 * capability response to one reasonCode. The label, the explanation and the issuing decision are
 * all derived from that code.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.util.FiscalTaxIdentity
import org.json.JSONObject

fun createExclusiveInvoiceResponse(
    companyId: Long,
    pending: InvoicePendingRequest,
    request: (String, String, JSONObject?) -> JSONObject,
): JSONObject {
    // The block's pair result is destructured into the parsed edition and the optional VERI*FACTU
    // grant, which decide how the acknowledgement is checked after the POST.
    val (edition, capability) = invoicePreflight {
        // A zero or negative id, or a pending request belonging to another company, fails here
        // with IllegalArgumentException before any network call.
        require(companyId > 0L && pending.companyId == companyId) {
            "La factura pendiente no corresponde a esta empresa."
        }
        val capabilities = request("billing_company.php?company_id=$companyId", "GET", null)
        requireInvoiceRetryApi(capabilities)
        val parsed = BillingEdition.parse(capabilities, companyId)
        if (!parsed.canIssue) {
            throw DecaApiException(
                code = "fiscal_${parsed.reasonCode}",
                displayMessage = parsed.explanation + " No se ha enviado una nueva factura.",
                statusCode = 423,
                needsReview = true
            )
        }
        // A non-legacy edition must also present a current VERI*FACTU capability. Legacy gets
        // null, which later selects the acknowledgement branch that forbids a generation record.
        val verifactu = if (parsed.legacy) null else requireCurrentVerifactuCapability(capabilities, companyId)
        // The grant's issuer takes precedence. Without a grant, the edition's own issuer tax id is
        // checked instead.
        val authorizedIssuer = verifactu?.issuerTaxId ?: parsed.issuerTaxId
        if (!parsed.canIssueFor(companyId, authorizedIssuer, verifactu)) {
            throw DecaApiException(
                code = "fiscal_edition_unconfirmed",
                displayMessage = "La edición y la autorización fiscal no coinciden. No se ha enviado una nueva factura.",
                statusCode = 423,
                needsReview = true
            )
        }
        // If the pending body was built for workspace API version 1, the server must report
        // exactly that version, or the request is refused with 409.
        if (pending.body().optInt("billing_workspace_api_version") == 1 &&
            capabilities.optInt("billing_workspace_api_version") != 1
        ) {
            throw DecaApiException(
                code = "invoice_workspace_api_required",
                displayMessage = "Actualiza el módulo de facturación del servidor antes de emitir facturas manuales o con conceptos. No se ha enviado esta factura.",
                statusCode = 409,
                needsReview = true
            )
        }
        // The request counts as extended when it names a recipient_type or corrects an earlier
        // invoice. A correction id of 0 or an absent one does not count.
        val extendedRequest = pending.body().has("recipient_type") || pending.body()
            .optLong("correction_of_invoice_id") > 0L
        if (
            extendedRequest &&
            capabilities.optInt("electronic_invoice_api_version") < 1
        ) {
            throw DecaApiException(
                code = "invoice_extended_api_required",
                displayMessage = "Instala primero la actualización de facturación en el servidor. No se ha enviado ni numerado esta factura.",
                statusCode = 409,
                needsReview = true
            )
        }
        // Runs last among the preflight checks, so version and edition failures are reported
        // first.
        requireFacturaePaymentCapability(capabilities, pending.body())
        parsed to verifactu
    }
    // The only write: the pending body is posted once, after every preflight check has passed.
    val response = request("billing_company.php", "POST", pending.body())
    val acknowledged = validateInvoiceAcknowledgement(response, pending)
    val generation = acknowledged.optJSONObject("verifactu_generation")
    // With no grant, the acknowledged issuer must equal the edition's issuer and no
    // verifactu_generation may be present. Otherwise the require block throws DecaApiException
    // with invalid_invoice_ack.
    if (capability == null) {
        require(
            FiscalTaxIdentity.same(acknowledged.optString("issuer_tax_id"), edition.issuerTaxId) &&
                generation == null
        ) {
            throw DecaApiException(
                code = "invalid_invoice_ack",
                displayMessage = "La configuración fiscal ha cambiado. Se conserva la operación para recuperarla sin duplicar la factura.",
                statusCode = 200
            )
        }
        return acknowledged
    }
    // With a grant, the generation must match the grant's environment and come from "aeat". It
    // also needs a positive record_id and a record_hash of exactly 64 hex characters.
    require(
        FiscalTaxIdentity.same(acknowledged.optString("issuer_tax_id"), capability.issuerTaxId) &&
            generation != null &&
            generation.opt("environment") == capability.environment &&
            generation.opt("provenance") == "aeat" &&
            generation.optLong("record_id") > 0L &&
            generation.optString("record_hash").matches(Regex("[A-Fa-f0-9]{64}"))
    ) {
        throw DecaApiException(
            code = "invalid_invoice_ack",
            displayMessage = "La respuesta no confirma el registro VERI*FACTU de esta factura. Se conserva el envío para recuperarlo con la misma clave.",
            statusCode = 200
        )
    }
    return acknowledged
}

/**
 * Returns silently when the body has no electronic_details or no payment version. Otherwise the
 * version must be numeric 1: Integer 1 passes, while 1.0 (toString "1.0") and the string "1" fail.
 */
fun requireFacturaePaymentCapability(capabilities: JSONObject, body: JSONObject) {
    val details = body.optJSONObject("electronic_details") ?: return
    if (!details.has("facturae_payment_version")) return
    val version = details.opt("facturae_payment_version")
    require(version is Number && version.toString() == "1") {
        "La versión de los datos de pago de Facturae no es compatible."
    }
    // Only a literal Boolean true counts as support. A missing object or a string "true" leads to
    // the 409 error.
    val supported = capabilities.optJSONObject("electronic_capabilities")
        ?.opt("facturae_payment_details") == true
    if (!supported) {
        throw DecaApiException(
            code = "facturae_payment_api_required",
            displayMessage =
            "Actualiza el módulo Facturae del servidor antes de emitir esta factura. " +
                "No se ha enviado ni numerado.",
            statusCode = 409,
            needsReview = true
        )
    }
}

data class BillingEdition(
    val edition: String,
    val rawEdition: String?,
    val verifactuEnabled: Boolean,
    val legacy: Boolean,
    val issuerTaxId: String = "",
) {
    /**
     * The order matters. For a non-legacy "basic" edition with VERI*FACTU off, the result is
     * "verifactu_disabled", because that check precedes "basic_edition". "allowed" needs edition
     * "pro", VERI*FACTU on and a non-empty issuer.
     */
    val reasonCode: String
        get() = when {
            legacy && edition == INCOMPATIBLE -> "invalid_edition"
            legacy -> "legacy_disabled"
            edition == INCOMPATIBLE -> "invalid_edition"
            edition == MISSING -> "missing_edition"
            !verifactuEnabled -> "verifactu_disabled"
            edition == SIMPLE -> "basic_edition"
            edition != VERIFACTU -> "invalid_edition"
            issuerTaxId.isEmpty() -> "verifactu_capability_required"
            else -> "allowed"
        }

    val canIssue
        get() = reasonCode == "allowed"

    /**
     * Issuing also needs a positive company id. For non-legacy editions, the authorized issuer
     * must equal this issuer and the grant must be a production grant for the same issuer.
     */
    fun canIssueFor(companyId: Long, authorizedIssuerTaxId: String?, grant: VerifactuCapability? = null) = companyId > 0L && canIssue && if (legacy) {
        authorizedIssuerTaxId == null
    } else {
        FiscalTaxIdentity.same(issuerTaxId, authorizedIssuerTaxId) &&
            grant != null &&
            grant.environment == "production" &&
            FiscalTaxIdentity.same(grant.issuerTaxId, issuerTaxId)
    }

    /**
     * Any reason not listed, such as "verifactu_capability_required", falls back to the generic
     * unverified label.
     */
    val compact
        get() = when (reasonCode) {
            "allowed" -> if (legacy) "Modo anterior · VERI*FACTU desactivado" else "Edición Pro"
            "basic_edition" -> "Edición Básica · Pro no activa"
            "missing_edition" -> "Edición no configurada"
            "invalid_edition" -> "Edición no reconocida"
            "verifactu_disabled" -> "VERI*FACTU desactivado"
            "legacy_disabled" -> "Modo anterior no autorizado"
            else -> "Edición no verificada"
        }

    /**
     * This text is the start of the 423 error message when issuing is refused.
     */
    val explanation
        get() = when (reasonCode) {
            "allowed" -> if (legacy) {
                "Esta instalación usa el modo anterior, sin VERI*FACTU."
            } else {
                "La facturación electrónica está disponible en Flota Ejemplo Pro."
            }
            "basic_edition" ->
                "Flota Ejemplo Básico cubre la venta y los justificantes simples."
            "missing_edition" ->
                "La versión de la aplicación no ha confirmado su edición."
            "invalid_edition" ->
                "La versión de la aplicación no corresponde a la facturación electrónica."
            "verifactu_disabled" ->
                "Esta empresa no tiene activado VERI*FACTU."
            "legacy_disabled" ->
                "El modo anterior no está autorizado para esta instalación."
            else ->
                "No se puede verificar la configuración fiscal."
        }

    /**
     * SIMPLE and VERIFACTU match the raw edition strings. MISSING and INCOMPATIBLE are set by
     * parse when edition is absent or unrecognized.
     */
    companion object {
        const val SIMPLE = "basic"
        const val VERIFACTU = "pro"
        const val MISSING = "missing"
        const val INCOMPATIBLE = "incompatible"

        /**
         * A company_id mismatch is rejected. A missing billing_api_version becomes -1 and is
         * rejected. Version 1 marks legacy with an empty issuer. Version 0 requires an
         * issuer_tax_id that normalize accepts.
         */
        internal fun parse(json: JSONObject, companyId: Long): BillingEdition {
            if (json.optLong("company_id") != companyId) {
                throw DecaApiException("invalid_scope", "La respuesta fiscal no corresponde a esta empresa.")
            }
            val rawVersion = json.optInt("billing_api_version", -1)
            if (rawVersion !in 0..1) {
                throw DecaApiException("invalid_scope", "La respuesta fiscal no es compatible.")
            }
            val rawEdition = json.optString("edition").takeIf(String::isNotEmpty)
            val edition = when (rawEdition) {
                SIMPLE -> SIMPLE
                VERIFACTU -> VERIFACTU
                null -> MISSING
                else -> INCOMPATIBLE
            }
            val capability = json.optJSONObject("verifactu_capability")
            // An absent "enabled" means disabled, but a non-Boolean value such as a string is
            // rejected as incompatible.
            val enabled = capability?.opt("enabled")
            if (enabled != null && enabled !is Boolean) {
                throw DecaApiException("invalid_scope", "La respuesta fiscal no es compatible.")
            }
            return BillingEdition(
                edition = edition,
                rawEdition = rawEdition,
                verifactuEnabled = enabled == true,
                legacy = rawVersion == 1,
                issuerTaxId =
                if (rawVersion == 1) {
                    ""
                } else {
                    FiscalTaxIdentity.normalize(json.optString("issuer_tax_id"))
                        ?: throw DecaApiException(
                            "invalid_scope",
                            "La respuesta fiscal no es compatible."
                        )
                },
            )
        }
    }
}

/*
 * Sends a pending invoice to the billing endpoint only after a preflight GET for that company. The
 * preflight parses the edition, requires permission to issue, a matching capability and every
 * server API version the body needs. Those failures throw before anything is posted, and their
 * messages say no invoice was sent. After the POST, the acknowledgement must prove the legacy or
 * the VERI*FACTU record. Failures at that stage throw with status 200 and say the operation is
 * kept for recovery.
 */
@file:JvmName("BillingEditionKt")

package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.util.FiscalTaxIdentity
import org.json.JSONObject

fun createExclusiveInvoiceResponse(
    companyId: Long,
    pending: InvoicePendingRequest,
    request: (String, String, JSONObject?) -> JSONObject,
): JSONObject {
    // The block's last expression, edition to capability, is destructured into these two values.
    val (edition, capability) = invoicePreflight {
        require(companyId > 0 && pending.companyId == companyId) { "La factura pendiente no corresponde a esta empresa." }
        val response = request("${BillingEdition.ENDPOINT}?company_id=$companyId", "GET", null)
        requireInvoiceRetryApi(response)
        val edition = BillingEdition.parse(response, companyId)
        if (!edition.canIssue) {
            throw DecaApiException("fiscal_${edition.reasonCode}", "${edition.explanation} No se ha enviado una nueva factura.", 423, permanent = true)
        }
        // Only non-legacy editions need a capability; a null one selects the legacy paths in
        // canIssueFor and in the acknowledgement check below.
        val capability = if (!edition.legacy) requireCurrentVerifactuCapability(response, companyId) else null
        // The capability's issuer tax id is used when present; otherwise the edition's.
        val issuerTaxId = capability?.issuerTaxId ?: edition.issuerTaxId
        if (!edition.canIssueFor(companyId, issuerTaxId, capability)) {
            throw DecaApiException(
                "fiscal_edition_unconfirmed",
                "La edición y la autorización fiscal no coinciden. No se ha enviado una nueva factura.",
                423,
                permanent = true,
            )
        }
        // Only a body declaring workspace version 1 is checked; the server must declare the same
        // version.
        if (pending.body().optInt("billing_workspace_api_version") == 1 &&
            response.optInt("billing_workspace_api_version") != 1
        ) {
            throw DecaApiException(
                "invoice_workspace_api_required",
                "Actualiza el módulo de facturación del servidor antes de emitir facturas manuales o con conceptos. " +
                    "No se ha enviado esta factura.",
                409,
                permanent = true,
            )
        }
        // A recipient type or a positive correction id needs electronic_invoice_api_version of at
        // least 1; a missing key reads as 0 and rejects.
        if ((pending.body().has("recipient_type") || pending.body().optLong("correction_of_invoice_id") > 0) &&
            response.optInt("electronic_invoice_api_version") < 1
        ) {
            throw DecaApiException(
                "invoice_extended_api_required",
                "Instala primero la actualización de facturación en el servidor. No se ha enviado ni numerado esta factura.",
                409,
                permanent = true,
            )
        }
        requireFacturaePaymentCapability(response, pending.body())
        edition to capability
    }
    // The POST carries the pending body and no company_id query.
    val response = request("${BillingEdition.ENDPOINT}", "POST", pending.body())
    val row = validateInvoiceAcknowledgement(response, pending)
    val generation = row.optJSONObject("verifactu_generation")
    if (capability == null) {
        // A legacy acknowledgement must keep the edition's tax id and carry no generation object.
        if (FiscalTaxIdentity.same(row.optString("issuer_tax_id"), edition.issuerTaxId) && generation == null) return row
        throw DecaApiException("invalid_invoice_ack", "La configuración fiscal ha cambiado. Se conserva la operación para recuperarla sin duplicar la factura.", 200)
    }
    // For VERI*FACTU the generation must match the capability's environment, have provenance
    // "aeat", a positive record_id and a 64-character hex record_hash.
    if (FiscalTaxIdentity.same(row.optString("issuer_tax_id"), capability.issuerTaxId)
        && generation != null
        && generation.opt("environment") == capability.environment
        && generation.opt("provenance") == "aeat"
        && generation.optLong("record_id") > 0
        && Regex("[A-Fa-f0-9]{64}").matches(generation.optString("record_hash"))
    ) return row
    throw DecaApiException(
        "invalid_invoice_ack",
        "La respuesta no confirma el registro VERI*FACTU de esta factura. Se conserva el envío para recuperarlo con la misma clave.",
        200,
    )
}

/**
 * Without electronic_details or a facturae_payment_version key, nothing is checked. The version
 * must be a JSON number whose text is "1": 1 passes, while 1.0 ("1.0") and the string "1" fail.
 * After that, the server must report electronic_capabilities.facturae_payment_details as true.
 */
internal fun requireFacturaePaymentCapability(capabilities: JSONObject, body: JSONObject) {
    val details = body.optJSONObject("electronic_details") ?: return
    if (!details.has("facturae_payment_version")) return
    val version = details.opt("facturae_payment_version")
    require(version is Number && version.toString() == "1") {
        "La versión de los datos de pago de Facturae no es compatible."
    }
    val supported = capabilities
        .optJSONObject("electronic_capabilities")
        ?.opt("facturae_payment_details") == true
    if (!supported) {
        throw DecaApiException(
            "facturae_payment_api_required",
            "Actualiza el módulo Facturae del servidor antes de emitir esta factura. No se ha enviado ni numerado.",
            409,
            permanent = true,
        )
    }
}

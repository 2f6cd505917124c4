/*
 * Turns a passenger service, its trip group and an invoice draft into a pending request body, then
 * checks the server's acknowledgement field by field against that body. invoicePendingRequest
 * normalises and validates the draft. validateInvoiceAcknowledgement reads the body back from
 * InvoicePendingRequest and compares it with what the server returned. Every mismatch ends in
 * invalidInvoiceAck, a DecaApiException with code invalid_invoice_ack. invoiceCanDiscardPending
 * separates failures that allow dropping the pending request, such as those wrapped by
 * invoicePreflight, from all others.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.SpanishTaxId
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

// Wraps local checks so their failures are known to happen before anything was sent.
internal inline fun <T> invoicePreflight(crossinline checks: () -> T): T = try {
    checks()
} catch (failure: Exception) {
    // Any Exception is wrapped, including require() and parse failures, while Errors pass through
    // unwrapped.
    throw InvoicePreflightException(failure)
}

/**
 * The Nothing return type lets callers end an elvis chain or an if branch with it, as invoiceText
 * and the invoice lookup do.
 */
private fun invalidInvoiceAck(): Nothing = throw DecaApiException(
    "invalid_invoice_ack",
    "La respuesta no confirma la factura pendiente. Se conserva el envío para recuperarlo con la misma clave.",
    200
)

internal fun JSONObject.invoiceInteger(name: String, minimum: Long = 0): Long {
    // A Number goes through toString, so a Double such as 3.0 gives "3.0" and is rejected. A
    // string must be digits only, so "-1" or " 7" fails.
    val number = when (val value = opt(name)) {
        is Number -> value.toString().toLongOrNull()
        is String -> if (value.matches(Regex("[0-9]+"))) value.toLongOrNull() else null
        else -> null
    }
    if (number == null || number < minimum) invalidInvoiceAck()
    return number
}

internal fun JSONObject.invoiceDecimal(name: String, signed: Boolean = false): BigDecimal {
    val value = opt(name)
    if (value !is String && value !is Number) invalidInvoiceAck()
    // Scale is checked after parsing: "12.5" passes, "12.345" (scale 3) fails. Negatives pass only
    // when signed is true.
    val parsed = value.toString().toBigDecimalOrNull()
    if (parsed == null || (!signed && parsed.signum() < 0) || parsed.scale() > 2) invalidInvoiceAck()
    return parsed
}

/**
 * optString would turn a number into text, so the takeIf accepts only a real JSON string and
 * rejects numbers and nulls.
 */
internal fun JSONObject.invoiceText(name: String): String = optString(name).takeIf { opt(name) is String } ?: invalidInvoiceAck()

// The same checks with the JSON object passed in, as InvoicePendingRequest calls them.
@JvmName("invoiceIntegerOf")
internal fun invoiceInteger(json: JSONObject, name: String, minimum: Long = 0): Long = json.invoiceInteger(name, minimum)
@JvmName("invoiceDecimalOf")
internal fun invoiceDecimal(json: JSONObject, name: String, signed: Boolean = false): BigDecimal = json.invoiceDecimal(name, signed)
@JvmName("invoiceTextOf")
internal fun invoiceText(json: JSONObject, name: String): String = json.invoiceText(name)

internal fun invoicePendingRequest(
    companyId: Long,
    service: PassengerService,
    circuit: List<PassengerService>,
    client: PassengerClient?,
    draft: PassengerInvoiceDraft
): InvoicePendingRequest {
    val issueDate = LocalDate.parse(draft.issueDate.trim())
    // The issue date may be today in the Europe/Madrid zone but not later. A malformed date throws
    // from LocalDate.parse before this check.
    require(!issueDate.isAfter(LocalDate.now(ZoneId.of("Europe/Madrid")))) { "La fecha de emisión no puede ser futura." }
    // The customer tax id is checked only when the electronic details hold a non-empty JSON
    // object. A message from SpanishTaxId.error is thrown through error().
    if (!JSONObject(draft.electronicDetails).isEmpty()) {
        SpanishTaxId.error(draft.customerTaxId, "cliente")?.let(::error)
    }
    val included = if (service.tripGroupId > 0L) {
        // Grouped services take all circuit entries with the same group id, and fall back to the
        // service alone when none match, so included is never empty.
        circuit.filter { it.tripGroupId == service.tripGroupId }.ifEmpty { listOf(service) }
    } else listOf(service)
    // Amounts pass through Double.toString and are rounded HALF_UP to two decimals. For example,
    // 21.005 becomes "21.01" and 100.0 becomes "100.00". NaN, infinities and negatives are
    // rejected.
    fun amount(value: Double): String {
        require(value.isFinite() && value >= 0.0) { "Revisa el importe y el impuesto del borrador." }
        return BigDecimal.valueOf(value)
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
    }
    val body = JSONObject().apply {
        put("service_id", service.id)
        put("trip_group_id", service.tripGroupId)
        put("issue_date", draft.issueDate.trim())
        put("service_from", included.minOfOrNull { it.date } ?: "")
        put("service_to", included.maxOfOrNull { it.date } ?: "")
        put("issuer_address", draft.issuerAddress.trim())
        put("customer_id", client?.id ?: service.clientId)
        put("customer_name", draft.customerName.trim())
        // The tax id is sent upper-cased and the email lower-cased. The acknowledgement check
        // compares against these normalised values.
        put("customer_tax_id", draft.customerTaxId.trim().uppercase(Locale.ROOT))
        put("customer_address", draft.customerAddress.trim())
        put("customer_email", draft.customerEmail.trim().lowercase(Locale.ROOT))
        put("customer_phone", draft.customerPhone.trim())
        put("concept", draft.concept.trim())
        put("base_amount", amount(draft.baseAmount))
        put("tax_rate", amount(draft.taxRate))
        put("payment_terms", draft.paymentTerms.trim())
        put("payment_method", draft.paymentMethod.trim())
        put("due_date", draft.dueDate.trim())
        put("notes", draft.notes.trim())
        put("recipient_type", draft.recipientType)
        put("electronic_details", JSONObject(draft.electronicDetails))
        put("verifactu_client_api_version", 1)
        // The operation date is parsed again and written back in ISO form, so a malformed value
        // throws here.
        if (draft.verifactuOperationDate.isNotBlank()) put("verifactu_operation_date", LocalDate.parse(draft.verifactuOperationDate).toString())
    }
    return InvoicePendingRequest(companyId, body)
}

internal fun requireInvoiceRetryApi(json: JSONObject) {
    // ok must be the boolean true. A string "true" or any version other than 1 gives the 503
    // error.
    if (json.opt("ok") == true && json.optInt("mobile_invoice_api_version") == 1) return
    throw DecaApiException(
        "invoice_api_pending",
        "Actualiza el módulo de facturación del servidor antes de emitir. Falta la confirmación de reintentos seguros.",
        503
    )
}

internal fun validateInvoiceAcknowledgement(
    json: JSONObject,
    pending: InvoicePendingRequest
): JSONObject {
    if (json.opt("ok") != true) invalidInvoiceAck()
    // company_id is optional at both levels, but when present it must be at least 1 and equal the
    // pending company.
    if (json.has("company_id") &&
        json.invoiceInteger("company_id", 1) != pending.companyId
    ) invalidInvoiceAck()

    val invoice = json.optJSONObject("invoice") ?: invalidInvoiceAck()
    if (invoice.has("company_id") &&
        invoice.invoiceInteger("company_id", 1) != pending.companyId
    ) invalidInvoiceAck()
    if (json.has("mobile_request_key") &&
        json.invoiceText("mobile_request_key") != pending.key
    ) invalidInvoiceAck()
    // These two values are only checked to be integers of at least 1 and are then discarded.
    invoice.invoiceInteger("id", 1)
    invoice.invoiceInteger("sequence_number", 1)
    if (invoice.invoiceText("invoice_number").isBlank() ||
        invoice.invoiceText("series").isBlank()
    ) invalidInvoiceAck()

    val sent = pending.body()
    // When the sent body carries workspace API version 1, the request key becomes mandatory, even
    // though the earlier check skipped it when absent.
    if (sent.optInt("billing_workspace_api_version") == 1 &&
        json.optString("mobile_request_key") != pending.key
    ) invalidInvoiceAck()

    for (name in listOf("service_id", "trip_group_id", "customer_id")) {
        if (invoice.invoiceInteger(name) != sent.invoiceInteger(name)) invalidInvoiceAck()
    }
    for (name in listOf(
        "issue_date", "service_from", "service_to", "issuer_address", "customer_name",
        "customer_tax_id", "customer_address", "customer_email", "customer_phone",
        "concept", "payment_terms", "payment_method", "due_date", "notes"
    )) {
        val left = if (invoice.isNull(name)) {
            // Only the three optional dates may come back as null. They count as "", so they match
            // a blank value that was sent.
            if (name in setOf("service_from", "service_to", "due_date")) "" else invoice.invoiceText(name)
        } else invoice.invoiceText(name)
        if (left != sent.invoiceText(name)) invalidInvoiceAck()
    }
    // optLong gives 0 when the key is absent, so only a positive correction id marks a credit
    // invoice. A credit invoice allows negative amounts.
    val creditRelation = sent.optLong("correction_of_invoice_id") > 0
    for (name in listOf("base_amount", "tax_rate")) {
        // compareTo ignores scale, so "21" and "21.00" count as equal.
        if (invoice.invoiceDecimal(name, creditRelation && name == "base_amount")
                .compareTo(sent.invoiceDecimal(name, creditRelation && name == "base_amount")) != 0) invalidInvoiceAck()
    }
    val tax = invoice.invoiceDecimal("tax_amount", creditRelation)
    val total = invoice.invoiceDecimal("total_amount", creditRelation)
    val base = invoice.invoiceDecimal("base_amount", creditRelation)
    // For example, base 100.00 at rate 21.00 gives 2100.0000 / 100 = 21.00 tax, so the total must
    // be 121.00. Dividing by 100 always terminates.
    val expectedTax = base.multiply(invoice.invoiceDecimal("tax_rate"))
        .divide(BigDecimal("100"))
        .setScale(2, RoundingMode.HALF_UP)
    if (tax.compareTo(expectedTax) != 0 ||
        (base + tax).compareTo(total) != 0) invalidInvoiceAck()
    if (invoice.invoiceText("status") !in setOf("issued", "paid")) invalidInvoiceAck()
    // An absent recipient_type in the reply reads as "" and fails against any non-empty sent
    // value.
    if (sent.has("recipient_type") &&
        invoice.optString("recipient_type") != sent.getString("recipient_type")) invalidInvoiceAck()
    if (sent.has("electronic_details")) {
        // A missing object in the reply is treated as empty, and similar() then compares the two
        // objects deeply.
        val left = invoice.optJSONObject("electronic_details") ?: JSONObject()
        if (!left.similar(sent.getJSONObject("electronic_details"))) invalidInvoiceAck()
    }
    if (creditRelation) {
        if (invoice.optLong("correction_of_invoice_id") != sent.getLong("correction_of_invoice_id") ||
            invoice.optString("series") != sent.getString("correction_series")) invalidInvoiceAck()
        for (name in listOf(
            "correction_reason", "correction_reason_code", "correction_method",
            "correction_period_from", "correction_period_to"
        )) if (invoice.optString(name) != sent.getString(name)) invalidInvoiceAck()
    }
    validateBillingWorkspaceAcknowledgement(invoice, sent)
    if (invoice.invoiceText("issuer_name").isBlank() ||
        invoice.invoiceText("issuer_tax_id").isBlank()) invalidInvoiceAck()
    return invoice
}

// Only failures that prove the server did not store the invoice allow dropping the pending request.
internal fun invoiceCanDiscardPending(
    failure: Throwable,
    uncertain: Boolean
): Boolean {
    // An uncertain outcome always keeps the pending request, whatever the failure.
    if (uncertain) return false
    if (failure is InvoicePreflightException) return true
    if (failure !is DecaApiException || !failure.structuredRejection) return false
    // Only 4xx structured rejections with one of the codes below prove that nothing was stored.
    if (failure.status !in 400 until 500) return false
    return failure.code in setOf(
        "invoice_validation", "invoice_extended_api_required", "invoice_request_too_large",
        "unauthorized", "invalid_token", "owner_required", "company_access_denied",
        "subscription_required", "legal_acceptance_required", "invalid_request_key"
    )
}

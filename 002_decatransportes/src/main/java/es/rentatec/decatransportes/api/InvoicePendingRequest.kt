/*
 * Validates a new-invoice draft and freezes it as the JSON body of a pending create request. The
 * constructor copies the payload and stamps `action`, `company_id` and `mobile_request_key`. It
 * then checks ids, text lengths and whitespace, dates, required fiscal fields and the computed
 * total, and throws `IllegalArgumentException` on the first failure. `restore` rebuilds an
 * instance from a saved body and reuses its stored key.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

class InvoicePendingRequest(
    val companyId: Long,
    payload: JSONObject,
    val key: String = UUID.randomUUID().toString()
) {
    val serviceId: Long
    private val raw: String

    init {
        require(companyId > 0 && runCatching { UUID.fromString(key) }.isSuccess) {
            "No se pudo identificar el envío de factura."
        }
        val document = JSONObject(payload.toString())
        document.put("action", "create")
        document.put("company_id", companyId)
        document.put("mobile_request_key", key)
        // A positive `correction_of_invoice_id` marks a correction; that sets the `service_id`
        // argument to 0 and is passed into the `base_amount` read.
        val originalInvoiceId = document.optLong("correction_of_invoice_id")
        val correction = originalInvoiceId > 0L
        serviceId = invoiceInteger(document, "service_id", if (!correction && document.optInt("billing_workspace_api_version") != 1) 1L else 0L)
        validateBillingWorkspaceRequest(document)
        validateElectronicInvoiceRequest(document)
        invoiceInteger(document, "trip_group_id")
        invoiceInteger(document, "customer_id")
        val fieldsLimits = mapOf(
            "issue_date" to 10, "service_from" to 10, "service_to" to 10,
            "issuer_address" to 500, "customer_name" to 180, "customer_tax_id" to 30,
            "customer_address" to 500, "customer_email" to 190, "customer_phone" to 60,
            "concept" to 1000, "payment_terms" to 500, "payment_method" to 120, "due_date" to 10, "notes" to 1000
        )
        for ((field, maximumCharacters) in fieldsLimits) {
            val value = invoiceText(document, field)
            // Lengths count code points, so an emoji counts once; empty values pass here, and only
            // the required fields are rejected below.
            require(value.codePointCount(0, value.length) <= maximumCharacters && value == value.trim()) {
                "El campo $field supera el tamaño permitido o contiene espacios en los extremos. Revisa el borrador."
            }
        }
        listOf("issue_date", "service_from", "service_to", "due_date").forEach { field ->
            val value = invoiceText(document, field)
            // `issue_date` must always parse; the other dates may be empty, but if present they
            // must be ISO yyyy-MM-dd.
            if (field == "issue_date" || value.isNotEmpty()) {
                runCatching { LocalDate.parse(value) }.getOrElse {
                    throw IllegalArgumentException("Revisa las fechas del borrador de factura.")
                }
            }
        }
        listOf("issuer_address", "customer_name", "customer_tax_id", "customer_address", "concept").forEach { field ->
            require(invoiceText(document, field).isNotBlank()) {
                "Faltan datos fiscales en el borrador de factura."
            }
        }
        val base = invoiceDecimal(document, "base_amount", correction)
        val rate = invoiceDecimal(document, "tax_rate")
        // Tax is rounded half-up to cents before it is added: base 10.05 at rate 21 gives 2.1105,
        // rounded to 2.11, for a total of 12.16.
        val total = base.add(base.multiply(rate).divide(BigDecimal("100")).setScale(2, RoundingMode.HALF_UP))
        require(rate <= BigDecimal("100.00") && total.abs() <= BigDecimal("9999999999.99")) {
            "El total o el impuesto supera el rango permitido por la facturación."
        }
        // The size check runs on UTF-8 bytes, so non-ASCII text uses more of the limit than its
        // character count suggests.
        raw = document.toString()
        // 500 KiB upper bound for the serialized request
        require(raw.toByteArray(Charsets.UTF_8).size <= 512_000) {
            "La factura supera el límite de 500 KiB para un envío seguro. Reduce la longitud de los conceptos o los datos electrónicos antes de emitir."
        }
    }

    fun body(): JSONObject = JSONObject(raw)

    companion object {
        fun restore(body: JSONObject): InvoicePendingRequest {
            require(body.opt("action") == "create") { "La factura pendiente tiene una operación incompatible." }
            // Passing the stored `mobile_request_key` keeps the restored request under the key it
            // was first built with.
            return InvoicePendingRequest(invoiceInteger(body, "company_id", 1), body, invoiceText(body, "mobile_request_key"))
        }
    }
}

/*
 * Builds and restores invoice payment requests as JSON that carries the company, the invoice and a
 * random UUID `request_id`. `record` and `reverse` check user input and build a payload for their
 * action. `restore` rebuilds a request from a stored body after checking its ids and action. The
 * constructor is private, so every instance comes from these three factories. The merged JSON is
 * frozen as a string, so `body()` hands out a fresh copy on each call.
 */
package es.rentatec.decatransportes.api

import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

class InvoicePaymentRequest private constructor(
    val companyId: Long,
    val invoiceId: Long,
    val key: String,
    payload: JSONObject
) {
    /**
     * The ids and key are put after the payload, so they override any keys of the same name that
     * the payload carries.
     */
    private val raw = JSONObject(payload.toString())
        .put("company_id", companyId)
        .put("invoice_id", invoiceId)
        .put("request_id", key)
        .toString()

    /**
     * Reparsing the frozen string means callers can edit the result without changing this request.
     */
    fun body(): JSONObject = JSONObject(raw)

    companion object {
        fun record(companyId: Long, invoiceId: Long, amount: String, paidOn: String, method: String, reference: String, notes: String): InvoicePaymentRequest {
            require(companyId > 0 && invoiceId > 0) { "Selecciona la empresa y la factura." }
            val value = billingDecimal(amount, 2, "el importe del cobro")
            require(value.signum() > 0) { "El importe cobrado debe ser mayor que cero." }
            // `paidOn` must be ISO yyyy-MM-dd or `parse` throws; today is taken in Madrid time, so
            // a date equal to today passes.
            require(!LocalDate.parse(paidOn).isAfter(LocalDate.now(ZoneId.of("Europe/Madrid")))) { "La fecha de cobro no puede ser futura." }
            require(method.trim().length <= 120 && reference.trim().length <= 190 && notes.trim().length <= 1000) { "Revisa la longitud de los datos del cobro." }
            val key = UUID.randomUUID().toString()
            val payload = JSONObject()
                .put("action", "record_payment")
                .put("amount", value.toPlainString())
                .put("paid_on", paidOn)
                .put("payment_method", method.trim())
                .put("reference", reference.trim())
                .put("notes", notes.trim())
            return InvoicePaymentRequest(companyId, invoiceId, key, payload)
        }

        fun reverse(companyId: Long, invoiceId: Long, paymentId: Long, reason: String): InvoicePaymentRequest {
            require(companyId > 0 && invoiceId > 0 && paymentId > 0 && reason.trim().length in 5..1000) {
                "Selecciona el cobro e indica un motivo de al menos 5 caracteres."
            }
            val key = UUID.randomUUID().toString()
            val payload = JSONObject()
                .put("action", "reverse_payment")
                .put("payment_id", paymentId)
                .put("reason", reason.trim())
            return InvoicePaymentRequest(companyId, invoiceId, key, payload)
        }

        fun restore(body: JSONObject): InvoicePaymentRequest {
            val companyId = body.getLong("company_id")
            val invoiceId = body.getLong("invoice_id")
            val key = body.getString("request_id")
            // `getLong` and `getString` throw when a field is missing; beyond that, only the ids,
            // the UUID format and the action are checked.
            val valid = companyId > 0 && invoiceId > 0 && runCatching { UUID.fromString(key) }.isSuccess &&
                body.optString("action") in setOf("record_payment", "reverse_payment")
            require(valid) { "Operación de cobro pendiente no válida." }
            return InvoicePaymentRequest(companyId, invoiceId, key, body)
        }
    }
}

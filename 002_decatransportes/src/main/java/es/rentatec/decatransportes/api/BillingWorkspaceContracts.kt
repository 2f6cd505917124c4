/*
 * Validates, serializes and re-checks multi-line invoice data for the billing workspace, and
 * checks payment-ledger responses against the data that was sent. Raw line values pass through
 * billingDecimal and normalizeInvoiceLines, which recompute every line base.
 * invoiceWorkspaceRequest builds the request body from them; validateBillingWorkspaceRequest
 * re-checks such a body, and validateBillingWorkspaceAcknowledgement compares the server's stored
 * row with it. On the payment side, parseInvoicePayments cross-checks the entries against their
 * summary, and validateInvoicePaymentAcknowledgement matches the confirmed entry with the pending
 * request body. Rejections surface as IllegalArgumentException, or as IllegalStateException where
 * error() is used.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.InvoicePayment
import es.rentatec.decatransportes.model.InvoicePaymentSummary
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.PassengerInvoiceDraft

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a user or server amount into a BigDecimal at an exact scale, accepting a comma or a dot
 * as the decimal separator; for example "1,5" with scale 2 becomes 1.50. Exponents, a leading
 * plus, and bare or trailing dots never match the pattern, and setScale with UNNECESSARY cannot
 * throw because the scale is checked first.
 */
fun billingDecimal(
    value: String,
    scale: Int,
    label: String,
    signed: Boolean = false
): BigDecimal {
    val clean = value.trim().replace(',', '.')
    // Only the signed variant accepts a leading minus; the unsigned one rejects any negative value
    // at the pattern stage.
    val pattern = if (signed) "-?[0-9]+(?:\\.[0-9]+)?" else "[0-9]+(?:\\.[0-9]+)?"
    if (!clean.matches(Regex(pattern))) throw IllegalArgumentException("Revisa $label.")
    val parsed = BigDecimal(clean)
    // The scale check counts trailing zeros, so "1.500" is rejected for scale 2 even though it
    // equals 1.50; the magnitude cap applies in both directions.
    return if (parsed.scale() > scale || parsed.abs() > BigDecimal("9999999999.99")) {
        throw IllegalArgumentException("$label admite hasta $scale decimales y un importe dentro del límite.")
    } else {
        parsed.setScale(scale, RoundingMode.UNNECESSARY)
    }
}

/**
 * Validates 1 to 100 lines and returns new lines whose numbers are rewritten at fixed scales and
 * whose base is recomputed, so any baseAmount passed in is ignored.
 */
fun normalizeInvoiceLines(lines: List<InvoiceLine>): List<InvoiceLine> {
    if (lines.size !in 1..100) throw IllegalArgumentException("Añade entre 1 y 100 conceptos.")
    val normalized = lines.map { line ->
        val description = line.description.trim()
        // Length is measured in code points, and control characters other than newline and tab are
        // rejected after trimming.
        if (description.isBlank() || description.codePointCount(0, description.length) > 1000 ||
            description.any { it.code < 32 && it != '\n' && it != '\t' }
        ) {
            throw IllegalArgumentException("Cada concepto necesita una descripción de hasta 1000 caracteres.")
        }
        val quantity = billingDecimal(line.quantity, 3, "la cantidad")
        val unit = billingDecimal(line.unitPrice, 4, "el precio unitario")
        val discount = billingDecimal(line.discountPercent, 2, "el descuento")
        val tax = billingDecimal(line.taxRate, 2, "el IVA")
        if (quantity.signum() <= 0 || unit.signum() < 0) {
            throw IllegalArgumentException("La cantidad debe ser positiva y el precio no puede ser negativo.")
        }
        if (discount < BigDecimal.ZERO || discount > BigDecimal(100) || tax < BigDecimal.ZERO || tax > BigDecimal(100)) {
            throw IllegalArgumentException("El descuento y el IVA deben estar entre 0 y 100 %.")
        }
        // Base is quantity × unit price × (1 − discount/100), rounded HALF_UP to cents; for
        // example 3.000 × 10.0000 with a 15.00 discount gives 30 × 0.85 = 25.50.
        val base = quantity.multiply(unit)
            .multiply(BigDecimal.ONE.subtract(discount.movePointLeft(2)))
            .setScale(2, RoundingMode.HALF_UP)
        if (base > BigDecimal("9999999999.99")) {
            throw IllegalArgumentException("El importe del concepto supera el límite.")
        }
        // Quantity is emitted with three decimals, unit price with four, and discount and tax with
        // two, so equal values always produce equal strings.
        InvoiceLine(description, quantity.toPlainString(), unit.toPlainString(), discount.toPlainString(), tax.toPlainString(), base.toPlainString())
    }
    // This string comparison of rates is reliable only because every rate now has scale 2, so
    // inputs "21" and "21.00" both become "21.00".
    if (normalized.map { it.taxRate }.distinct().size != 1) {
        throw IllegalArgumentException("Esta versión requiere el mismo IVA en todos los conceptos de la factura.")
    }
    // The invoice total is used here only for the limit check. For example, a base of 25.50 at
    // 21.00 gives a tax of 5.355, which rounds to 5.36, for a total of 30.86.
    val taxBase = normalized.fold(BigDecimal.ZERO) { total, line -> total.add(BigDecimal(line.baseAmount)) }
    val total = taxBase.add(taxBase.multiply(BigDecimal(normalized.first().taxRate))
        .movePointLeft(2).setScale(2, RoundingMode.HALF_UP))
    if (total > BigDecimal("9999999999.99")) {
        throw IllegalArgumentException("El total de factura supera el límite.")
    }
    return normalized
}

fun invoiceLinesJson(lines: List<InvoiceLine>): JSONArray = JSONArray().also { array ->
    lines.forEach { line ->
        array.put(
            JSONObject()
                .put("description", line.description)
                .put("quantity", line.quantity)
                .put("unit_price", line.unitPrice)
                .put("discount_percent", line.discountPercent)
                .put("tax_rate", line.taxRate)
                .put("base_amount", line.baseAmount)
        )
    }
}

/**
 * Rebuilds lines from stored JSON and accepts numbers or strings, because each value is read with
 * get().toString(). A null or empty array returns an empty list without validation, and callers
 * must reject that case themselves.
 */
fun parseInvoiceLines(array: JSONArray?): List<InvoiceLine> {
    if (array == null || array.length() == 0) return emptyList()
    val original = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        InvoiceLine(
            description = item.getString("description"),
            quantity = item.get("quantity").toString(),
            unitPrice = item.get("unit_price").toString(),
            discountPercent = item.get("discount_percent").toString(),
            taxRate = item.get("tax_rate").toString(),
            baseAmount = item.get("base_amount").toString()
        )
    }
    val normalized = normalizeInvoiceLines(original)
    // The saved bases must equal the recomputed ones numerically, so "25.5" matches 25.50, but any
    // other difference fails; map keeps order, so zip pairs each saved line with its own
    // recomputation.
    if (original.zip(normalized).any { (saved, calculated) ->
            BigDecimal(saved.baseAmount).compareTo(BigDecimal(calculated.baseAmount)) != 0
        }
    ) {
        throw IllegalArgumentException("Los importes guardados de los conceptos no coinciden.")
    }
    return normalized
}

/**
 * Joins the descriptions with newlines and cuts the result at 500 code points, so a surrogate pair
 * is never split, then trims trailing whitespace. Both request building and validation call this,
 * so the concept field must match it exactly.
 */
fun invoiceLinesConcept(lines: List<InvoiceLine>): String {
    val text = lines.joinToString("\n") { it.description }
    val limit = text.offsetByCodePoints(0, minOf(500, text.codePointCount(0, text.length)))
    return text.substring(0, limit).trimEnd()
}

fun invoiceWorkspaceRequest(
    companyId: Long,
    customerId: Long,
    draft: PassengerInvoiceDraft,
    series: String,
    lines: List<InvoiceLine>,
    linkedServiceIds: List<Long> = emptyList()
): InvoicePendingRequest {
    // LocalDate.parse throws DateTimeParseException, not IllegalArgumentException, for a date that
    // is not in ISO format.
    val issueDate = LocalDate.parse(draft.issueDate)
    // "Future" is judged against today's date in the Madrid zone, not the device zone.
    if (issueDate.isAfter(LocalDate.now(ZoneId.of("Europe/Madrid")))) {
        throw IllegalArgumentException("La fecha de emisión no puede ser futura.")
    }
    if (!series.matches(Regex("[A-Z0-9._-]{1,20}"))) {
        throw IllegalArgumentException("Selecciona una serie válida de hasta 20 caracteres.")
    }
    // A customer id of 0 passes this check; only negative ids are rejected here.
    if (customerId < 0 || linkedServiceIds.any { it <= 0 }) {
        throw IllegalArgumentException("Revisa el cliente y los servicios vinculados.")
    }
    val normalizedLines = normalizeInvoiceLines(lines)
    val taxRate = normalizedLines.first().taxRate
    // The string membership test works because normalization already fixed the rate at two
    // decimals.
    if (taxRate !in setOf("4.00", "10.00", "21.00")) {
        throw IllegalArgumentException("La nueva emisión admite IVA general al 4, 10 o 21 %. Las operaciones exentas y otros regímenes necesitan un flujo específico.")
    }
    // setScale(2) needs no rounding mode, because every line base already has two decimals.
    val base = normalizedLines.fold(BigDecimal.ZERO) { total, line -> total.add(BigDecimal(line.baseAmount)) }.setScale(2)
    // The linked ids are deduplicated and sorted because validateBillingWorkspaceRequest and the
    // acknowledgement check both require that exact order. The tax id and email use Locale.ROOT,
    // so their case mapping does not depend on the device locale.
    val body = JSONObject()
        .put("billing_workspace_api_version", 1)
        .put("invoice_series", series)
        .put("invoice_lines", invoiceLinesJson(normalizedLines))
        .put("linked_service_ids", JSONArray(linkedServiceIds.distinct().sorted()))
        .put("service_id", 0)
        .put("trip_group_id", 0)
        .put("customer_id", customerId)
        .put("issue_date", draft.issueDate.trim())
        .put("service_from", "")
        .put("service_to", "")
        .put("issuer_address", draft.issuerAddress.trim())
        .put("customer_name", draft.customerName.trim())
        .put("customer_tax_id", draft.customerTaxId.trim().uppercase(Locale.ROOT))
        .put("customer_address", draft.customerAddress.trim())
        .put("customer_email", draft.customerEmail.trim().lowercase(Locale.ROOT))
        .put("customer_phone", draft.customerPhone.trim())
        .put("concept", invoiceLinesConcept(normalizedLines))
        .put("base_amount", base.toPlainString())
        .put("tax_rate", taxRate)
        .put("payment_terms", draft.paymentTerms.trim())
        .put("payment_method", draft.paymentMethod.trim())
        .put("due_date", draft.dueDate.trim())
        .put("notes", draft.notes.trim())
        .put("recipient_type", draft.recipientType)
        .put("electronic_details", JSONObject(draft.electronicDetails))
        .put("verifactu_client_api_version", 1)
    // The optional operation date is parsed and re-emitted in ISO form, so a malformed value fails
    // before sending.
    if (draft.verifactuOperationDate.isNotBlank()) {
        body.put("verifactu_operation_date", LocalDate.parse(draft.verifactuOperationDate).toString())
    }
    return InvoicePendingRequest(companyId, body)
}

/**
 * Bodies carrying neither invoice_lines nor the version marker pass with no checks. Otherwise the
 * version must be 1, and correction_of_invoice_id must be missing or 0, since optLong returns 0
 * when the key is missing.
 */
fun validateBillingWorkspaceRequest(body: JSONObject) {
    if (!body.has("invoice_lines") && !body.has("billing_workspace_api_version")) return
    if (body.optInt("billing_workspace_api_version") != 1 ||
        body.optLong("correction_of_invoice_id") != 0L
    ) {
        throw IllegalArgumentException("El servidor debe confirmar la emisión con conceptos.")
    }
    if (!body.optString("invoice_series").matches(Regex("[A-Z0-9._-]{1,20}"))) {
        throw IllegalArgumentException("Revisa la serie de la factura.")
    }
    val lines = parseInvoiceLines(body.getJSONArray("invoice_lines"))
    // parseInvoiceLines returns an empty list for an empty array instead of throwing, so the empty
    // case is rejected here.
    if (lines.isEmpty()) throw IllegalArgumentException("La factura necesita al menos un concepto.")
    if (lines.first().taxRate !in setOf("4.00", "10.00", "21.00")) {
        throw IllegalArgumentException("Esta emisión admite IVA general al 4, 10 o 21 %.")
    }
    if (body.getString("concept") != invoiceLinesConcept(lines)) {
        throw IllegalArgumentException("El resumen no coincide con los conceptos.")
    }
    // The sum is not rescaled, which is fine because compareTo ignores scale.
    val total = lines.fold(BigDecimal.ZERO) { sum, line -> sum + BigDecimal(line.baseAmount) }
    if (total.compareTo(BigDecimal(body.get("base_amount").toString())) != 0 ||
        BigDecimal(lines.first().taxRate)
            .compareTo(BigDecimal(body.get("tax_rate").toString())) != 0
    ) {
        throw IllegalArgumentException("El total no coincide con los conceptos.")
    }
    val linkedArray = body.getJSONArray("linked_service_ids")
    // Ids are accepted as JSON numbers or numeric strings. Any other value raises
    // IllegalStateException through error() rather than IllegalArgumentException.
    val linked = (0 until linkedArray.length()).map {
        linkedArray.get(it).toString().toLongOrNull()
            ?: error("Servicio vinculado inválido.")
    }
    // The list must be strictly ascending, positive and at most 100 long, which is the order
    // invoiceWorkspaceRequest produces.
    if (linked.size > 100 || linked.any { it <= 0 } || linked != linked.distinct().sorted()) {
        throw IllegalArgumentException("Revisa los servicios vinculados.")
    }
}

fun validateBillingWorkspaceAcknowledgement(
    row: JSONObject,
    body: JSONObject
) {
    // Only version-1 bodies are compared; for anything else the acknowledgement is accepted
    // unchecked.
    if (body.optInt("billing_workspace_api_version") != 1) return
    // The server row stores the series under "series", while the request uses "invoice_series".
    if (row.optString("series") != body.getString("invoice_series")) {
        throw IllegalArgumentException("El servidor no confirma la serie solicitada.")
    }
    val expected = parseInvoiceLines(body.getJSONArray("invoice_lines"))
    // A row without invoice_lines parses to an empty list and so fails against any non-empty
    // request.
    val actual = parseInvoiceLines(row.optJSONArray("invoice_lines"))
    if (expected != actual) {
        throw IllegalArgumentException("El servidor no confirma los mismos conceptos. Recupera el envío pendiente.")
    }
    val expectedLinks = body.getJSONArray("linked_service_ids")
    val actualLinks = row.optJSONArray("linked_service_ids")
        ?: error("El servidor no confirma los servicios vinculados.")
    // JSONArray.similar compares element by element in order, so the server must return the same
    // sorted ids.
    if (!expectedLinks.similar(actualLinks)) {
        throw IllegalArgumentException("El servidor devolvió otros servicios vinculados.")
    }
}

/**
 * Paid and remaining amounts may be negative and must have at most two decimals. The state and
 * source must come from fixed sets, and the ledger_entries count must not be negative.
 */
fun parseInvoicePaymentSummary(value: JSONObject): InvoicePaymentSummary {
    val paid = billingDecimal(value.get("paid_amount").toString(), 2, "el importe cobrado", true)
    val remaining = billingDecimal(value.get("remaining_amount").toString(), 2, "el saldo", true)
    val state = value.getString("payment_state")
    if (state !in setOf("unpaid", "partial", "paid", "credit")) {
        throw IllegalArgumentException("Estado de cobro desconocido.")
    }
    val entries = value.getInt("ledger_entries")
    if (entries < 0) throw IllegalArgumentException("El número de movimientos no es válido.")
    // When source is missing, the default depends on the count: a positive count gives "ledger",
    // and zero gives "unpaid".
    val source = value.optString("source", if (entries > 0) "ledger" else "unpaid")
    if (source !in setOf("ledger", "legacy_binary", "unpaid")) {
        throw IllegalArgumentException("Origen del saldo desconocido.")
    }
    return InvoicePaymentSummary(paid.toPlainString(), remaining.toPlainString(), state, entries, source)
}

fun parseInvoicePayments(
    json: JSONObject,
    companyId: Long,
    invoiceId: Long
): InvoicePaymentsData {
    // The ok field must be a real boolean true, so the string "true" fails. The company id,
    // invoice id and version must all match the request.
    if (json.opt("ok") != true || json.optLong("company_id") != companyId ||
        json.optLong("invoice_id") != invoiceId ||
        json.optInt("billing_workspace_api_version") != 1
    ) {
        throw IllegalArgumentException("La respuesta de cobros no corresponde a esta empresa y factura.")
    }
    val array = json.getJSONArray("payments")
    val payments = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val id = item.getLong("id")
        val type = item.getString("entry_type")
        val amount = billingDecimal(item.get("amount").toString(), 2, "el movimiento", true)
        // A payment must be positive and a reversal negative, and every id must be positive.
        val valid = id > 0 && type in setOf("payment", "reversal") &&
            if (type == "payment") amount.signum() > 0 else amount.signum() < 0
        if (!valid) throw IllegalArgumentException("Movimiento de cobro no válido.")
        InvoicePayment(
            id = id,
            amount = amount.toPlainString(),
            paidOn = item.getString("paid_on"),
            paymentMethod = item.optString("payment_method"),
            reference = item.optString("reference"),
            notes = item.optString("notes"),
            reversed = item.optBoolean("reversed"),
            reversalReason = if (type == "reversal") item.optString("notes") else "",
            createdAt = item.optString("created_at"),
            entryType = type,
            reversesPaymentId = item.optLong("reverses_payment_id")
        )
    }
    if (payments.map { it.id }.distinct().size != payments.size) {
        throw IllegalArgumentException("El historial repite movimientos.")
    }
    val summary = parseInvoicePaymentSummary(json.getJSONObject("payment_summary"))
    // The ledger_entries count in the summary must equal the number of entries delivered, which
    // rejects partial histories.
    if (summary.ledgerEntries != payments.size) {
        throw IllegalArgumentException("El historial de cobros está incompleto.")
    }
    if (summary.source != "legacy_binary") {
        // The sum covers payments and reversals together; for example, a 100.00 payment and its
        // -100.00 reversal sum to 0.00, which must equal paid_amount.
        val sum = payments.fold(BigDecimal.ZERO) { total, payment -> total.add(BigDecimal(payment.amount)) }
        if (sum.compareTo(BigDecimal(summary.paidAmount)) != 0) {
            throw IllegalArgumentException("El saldo cobrado no coincide con los movimientos.")
        }
    } else if (payments.isNotEmpty()) {
        throw IllegalArgumentException("Un saldo anterior no puede sustituir los movimientos.")
    }
    // Each reversal must point to a payment entry in the same list whose amount is its exact
    // negation and which is flagged as reversed.
    payments.filter { it.entryType == "reversal" }.forEach { reversal ->
        val original = payments.firstOrNull {
            it.id == reversal.reversesPaymentId && it.entryType == "payment"
        } ?: error("La reversión no identifica el cobro original.")
        if (BigDecimal(reversal.amount).negate().compareTo(BigDecimal(original.amount)) != 0 ||
            !original.reversed
        ) {
            throw IllegalArgumentException("La reversión no coincide con el cobro original.")
        }
    }
    return InvoicePaymentsData(payments, summary)
}

fun validateInvoicePaymentAcknowledgement(
    json: JSONObject,
    pending: InvoicePaymentRequest
): InvoicePaymentsData {
    // The echoed request_id must equal the pending key before anything else is parsed.
    if (json.optString("request_id") != pending.key) {
        throw IllegalArgumentException("La respuesta no confirma la clave del movimiento. Recupera el envío pendiente.")
    }
    val parsed = parseInvoicePayments(json, pending.companyId, pending.invoiceId)
    // A missing payment_id reads as 0, which never matches a valid entry, so it ends in
    // IllegalStateException.
    val payment = parsed.payments.firstOrNull { it.id == json.optLong("payment_id") }
        ?: error("La respuesta no confirma el movimiento. Reintenta con la misma operación.")
    val body = pending.body()
    // Any action other than record_payment is checked as a reversal, matched by the target payment
    // id and by reason against the entry's notes.
    val matches = if (body.getString("action") == "record_payment") {
        payment.entryType == "payment" &&
            BigDecimal(payment.amount).compareTo(BigDecimal(body.getString("amount"))) == 0 &&
            payment.paidOn == body.getString("paid_on") &&
            payment.paymentMethod == body.getString("payment_method") &&
            payment.reference == body.getString("reference") &&
            payment.notes == body.getString("notes")
    } else {
        payment.entryType == "reversal" &&
            payment.reversesPaymentId == body.getLong("payment_id") &&
            payment.notes == body.getString("reason")
    }
    if (!matches) {
        throw IllegalArgumentException("La respuesta no confirma los mismos datos del movimiento. Recupera el envío pendiente.")
    }
    return parsed
}

/*
 * Stores one invoice draft per account and company pair as a JSON file, wrapped in an envelope
 * that records a version and both ids. save wraps and writes the draft, load checks size and
 * envelope before returning the draft, and clear deletes the file. clearIfMatches deletes the
 * stored draft only when it agrees with a submitted request.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.normalizeInvoiceLines
import es.rentatec.decatransportes.api.parseInvoiceLines
import es.rentatec.decatransportes.model.InvoiceLine
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

class InvoiceDraftStore(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"),
        "RentaTec",
        "invoice-drafts",
    ),
) {
    private fun file(accountId: Long, companyId: Long): Path {
        // Both ids must be positive; account 7 and company 3 map to 7-3.json.
        require(accountId > 0 && companyId > 0) { "Selecciona la cuenta y la empresa." }
        return directory.resolve("$accountId-$companyId.json")
    }

    fun load(accountId: Long, companyId: Long): JSONObject? {
        val target = file(accountId, companyId)
        if (!Files.exists(target)) return null
        // Caps the file at 512 * 1024 = 524288 bytes before parsing it.
        require(Files.size(target) <= 512 * 1024) { "El borrador supera el tamaño permitido." }
        val envelope = JSONObject(Files.readString(target, StandardCharsets.UTF_8))
        // A file for another pair or version throws instead of returning null.
        require(
            envelope.optInt("draft_version") == 1 &&
                envelope.optLong("account_id") == accountId &&
                envelope.optLong("company_id") == companyId,
        ) { "El borrador no corresponde a esta cuenta y empresa." }
        // Parses the nested draft again so the caller gets an object detached from the envelope.
        return JSONObject(envelope.getJSONObject("draft").toString())
    }

    fun save(accountId: Long, companyId: Long, draft: JSONObject) {
        require(
            !draft.has("invoice_number") &&
                !draft.has("sequence_number") &&
                !draft.has("mobile_request_key"),
        ) { "Un borrador no puede reservar numeración ni contener un envío emitido." }
        val target = file(accountId, companyId)
        val envelope = JSONObject()
            .put("draft_version", 1)
            .put("account_id", accountId)
            .put("company_id", companyId)
            .put("draft", draft)
            .toString()
        atomicBillingWrite(target, envelope)
    }

    fun clearIfMatches(accountId: Long, companyId: Long, request: JSONObject) {
        // Errors from load, such as a mismatched envelope, propagate because they occur outside
        // runCatching.
        val draft = load(accountId, companyId) ?: return
        // Any malformed draft or request is treated as a mismatch.
        val matches = runCatching {
            val lines = draft.getJSONArray("lines")
            val localLines = (0 until lines.length()).map { index ->
                val line = lines.getJSONObject(index)
                InvoiceLine(
                    description = line.getString("description"),
                    quantity = line.getString("quantity"),
                    unitPrice = line.getString("unit_price"),
                    discountPercent = line.getString("discount_percent"),
                    taxRate = line.getString("tax_rate"),
                )
            }
            // Tax ids compare trimmed and case-insensitively, so " b123 " matches "B123"; the
            // issue date must match exactly.
            draft.linkedServiceIds() == request.linkedServiceIds() &&
                draft.optString("customer_tax_id").trim()
                    .equals(request.optString("customer_tax_id").trim(), ignoreCase = true) &&
                draft.optString("issue_date") == request.optString("issue_date") &&
                normalizeInvoiceLines(localLines) ==
                parseInvoiceLines(request.getJSONArray("invoice_lines"))
        }.getOrDefault(false)
        if (matches) clear(accountId, companyId)
    }

    fun clear(accountId: Long, companyId: Long) {
        Files.deleteIfExists(file(accountId, companyId))
    }

    private fun JSONObject.linkedServiceIds(): List<Long> {
        val values: JSONArray = optJSONArray("linked_service_ids") ?: return emptyList()
        // Drops duplicates and sorts, so [3, 1, 3] equals [1, 3]; a missing key gives an empty
        // list.
        return (0 until values.length()).map { values.getLong(it) }.distinct().sorted()
    }
}

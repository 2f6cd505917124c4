package es.rentatec.decatransportes.util

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

/** The customer's address and contact person, which a quote keeps on this PC only. */
data class IndependentQuoteCustomerDetails(val address: String = "", val contactName: String = "")

/**
 * Keeps the customer details that are not sent with a quote (the server's quote data has no
 * address or contact person), per account and company, by quote id. A save in flight keeps its
 * details under its request id until the server confirms the quote.
 */
internal class IndependentQuoteCustomerStore(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "quote-customers",
    ),
    private val journal: IndependentQuoteJournal = IndependentQuoteJournal(),
) {
    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0L && companyId > 0L) { "No se pudo identificar la cuenta y empresa." }
        return directory.resolve("$accountId-$companyId.json")
    }

    private fun read(accountId: Long, companyId: Long): JSONObject {
        val target = file(accountId, companyId)
        return if (Files.exists(target)) JSONObject(Files.readString(target, StandardCharsets.UTF_8)) else JSONObject()
    }

    private fun write(accountId: Long, companyId: Long, stored: JSONObject) {
        Files.createDirectories(directory)
        atomicBillingWrite(file(accountId, companyId), stored.toString())
    }

    private fun JSONObject.details() = IndependentQuoteCustomerDetails(optString("address"), optString("contact_name"))

    private fun IndependentQuoteCustomerDetails.json() = JSONObject().put("address", address).put("contact_name", contactName)

    /** A copy of the quote with its stored details in its data. */
    fun decorate(accountId: Long, companyId: Long, quote: JSONObject): JSONObject {
        val copy = JSONObject(quote.toString())
        val details = read(accountId, companyId).optJSONObject(copy.optLong("id").toString())?.details() ?: return copy
        copy.optJSONObject("data")?.put("customer_address", details.address)?.put("customer_contact_name", details.contactName)
        return copy
    }

    /**
     * The details to show for a quote: those of a save still pending for it, else those stored
     * with it, else those its data carries.
     */
    fun pendingDetails(accountId: Long, companyId: Long, original: JSONObject): IndependentQuoteCustomerDetails {
        val stored = read(accountId, companyId)
        val pending = journal.load(accountId, companyId)
        if (pending != null && pending.optLong("id") == original.optLong("id")) {
            stored.optJSONObject(pending.getString("request_id"))?.let { return it.details() }
        }
        stored.optJSONObject(original.optLong("id").toString())?.let { return it.details() }
        val data = original.optJSONObject("data") ?: JSONObject()
        return IndependentQuoteCustomerDetails(data.optString("customer_address"), data.optString("customer_contact_name"))
    }

    /** Saves the quote through the journal and keeps its details with the quote the server confirms. */
    fun submit(
        accountId: Long,
        body: JSONObject,
        details: IndependentQuoteCustomerDetails,
        send: (JSONObject) -> JSONObject,
    ): JSONObject {
        val companyId = body.getLong("company_id")
        val requestId = body.getString("request_id")
        write(accountId, companyId, read(accountId, companyId).put(requestId, details.json()))
        val response = journal.submit(accountId, body, send)
        val quoteId = response.getJSONObject("quote").getLong("id")
        val stored = read(accountId, companyId)
        stored.remove(requestId)
        write(accountId, companyId, stored.put(quoteId.toString(), details.json()))
        return JSONObject(response.toString()).put("quote", decorate(accountId, companyId, response.getJSONObject("quote")))
    }
}

/*
 * Keeps at most one pending quote save request per account and company on disk, so that a save
 * whose outcome is unknown can be retried with the identical request. Both save and
 * submitWithHooks first validate the request with checkedBody, then work under a per-pair lock and
 * refuse a request that differs from the one already pending. Submission marks the entry uncertain
 * before calling send, checks the reply with validateAck, and deletes the file once confirmed.
 * After a failure the file is deleted only for a definite rejection of an attempt that was not
 * already uncertain. Journal files are replaced through a temporary file, and load returns a copy
 * of the pending request.
 */
package es.rentatec.decatransportes.util

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONArray
import org.json.JSONObject
import es.rentatec.decatransportes.api.DecaApiException

/**
 * The default directory is the APPDATA environment variable or, when that is unset, the user home,
 * under RentaTec/quote-pending.
 */
internal class IndependentQuoteJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "quote-pending",
    ),
) {
    /**
     * uncertain is true once a send has started and its outcome has not yet been confirmed.
     */
    private data class Entry(val body: JSONObject, val uncertain: Boolean)

    /**
     * A request must carry exactly these top-level keys; "numbering" is the only extra key
     * allowed.
     */
    private val requestKeys = setOf(
        "action", "company_id", "id", "expected_revision", "request_id", "data",
    )
    private val dataKeys = setOf(
        "title", "customer_name", "customer_tax_id", "customer_email",
        "customer_phone", "origin", "destination", "departure_date", "return_date",
        "validity_date", "itinerary", "conditions", "currency", "items",
    )
    private val itemKeys = setOf(
        "description", "quantity", "unit_price_cents", "vat_basis_points",
        "price_mode", "discount_type", "discount_value",
    )

    /**
     * Accepts only JSON numbers whose text parses as a Long. A string "5" fails the require check,
     * and 2.0 becomes "2.0", which toLongOrNull rejects, so error throws.
     */
    private fun JSONObject.int(key: String): Long {
        val raw = get(key)
        require(raw is Number) { "Solicitud o respuesta de presupuesto no válida." }
        return raw.toString().toLongOrNull()
            ?: error("Solicitud o respuesta de presupuesto no válida.")
    }

    private fun checkedBody(body: JSONObject, expectedCompany: Long): JSONObject {
        // Validation runs on a copy reparsed from text, and that copy is what gets stored and
        // sent.
        val copy = JSONObject(body.toString())
        val hasNumbering = copy.keySet() == requestKeys + "numbering"
        if ((copy.keySet() != requestKeys && !hasNumbering) ||
            copy.optString("action") != "save" ||
            copy.int("company_id") != expectedCompany ||
            expectedCompany <= 0L
        ) throw IllegalArgumentException("Solicitud de presupuesto no válida para esta empresa.")
        val quoteId = copy.int("id")
        val revision = copy.int("expected_revision")
        // Either both are zero, for a new quote, or both are positive, for an existing one; id 0
        // with revision 3 is rejected.
        require(quoteId >= 0L && revision >= 0L &&
            ((quoteId == 0L && revision == 0L) || (quoteId > 0L && revision > 0L))) {
            "Revisión de presupuesto no válida."
        }
        if (body.has("numbering")) {
            val intent = body.opt("numbering") as? JSONObject
                ?: throw IllegalArgumentException("La solicitud de numeración del presupuesto no es válida.")
            // The second argument tells checkedQuoteNumberIntent whether this is a new quote.
            checkedQuoteNumberIntent(intent, quoteId == 0L)
        }
        // The request_id must have version-4 UUID form, with the variant digit 8, 9, a or b.
        require(copy.optString("request_id").matches(
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}"),
        )) { "Identificador de solicitud no válido." }
        val data = copy.getJSONObject("data")
        // The data object must have exactly dataKeys, with items as an array and every other field
        // a string.
        require(data.keySet() == dataKeys && data.opt("items") is JSONArray) { "Datos de presupuesto no válidos." }
        dataKeys.minus("items").forEach { require(data.opt(it) is String) { "Datos de presupuesto no válidos." } }
        val items = data.getJSONArray("items")
        // Between 1 and 100 lines are allowed. These item checks only verify types; numeric ranges
        // are checked later in validateAck.
        require(items.length() in 1..100)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            require(item.keySet() == itemKeys)
            setOf("description", "price_mode", "discount_type").forEach { require(item.opt(it) is String) }
            setOf("quantity", "unit_price_cents", "vat_basis_points", "discount_value").forEach { item.int(it) }
        }
        val bytes = copy.toString().toByteArray(StandardCharsets.UTF_8)
        // The limit is 131072 bytes of the UTF-8 serialization.
        if (bytes.size > 128 * 1024) {
            throw IllegalArgumentException("El presupuesto es demasiado grande.")
        }
        return copy
    }

    /**
     * Mirrors the normalization expected from the server, so the JSON similar comparison in
     * validateAck can match. "Madrid\r\n" becomes "Madrid", and of the item fields only
     * descriptions are trimmed.
     */
    private fun canonicalData(data: JSONObject): JSONObject {
        val clone = JSONObject(data.toString())
        dataKeys.minus("items").forEach {
            clone.put(it, clone.getString(it).replace("\r\n", "\n").replace("\r", "\n").trim())
        }
        val items = clone.getJSONArray("items")
        for (i in 0 until items.length()) {
            items.getJSONObject(i).put("description", items.getJSONObject(i).getString("description").trim())
        }
        return clone
    }

    // Checks that the server response confirms exactly the submitted quote, recomputing every line amount.
    private fun validateAck(body: JSONObject, response: JSONObject) {
        // Only a JSON boolean true passes; the string "true" does not.
        require(response.opt("ok") == true) {
            "No se confirmó el presupuesto. Reintenta la misma solicitud."
        }
        val quote = response.getJSONObject("quote")
        val amountIdentity = quote.int("id")
        val amountRevision = quote.int("revision")
        val requestedId = body.int("id")
        val expectedRevision = body.int("expected_revision")
        // A new quote (requested id 0) accepts any positive id. The revision must be exactly one
        // more than expected, so expected 0 gives 1 and expected 3 gives 4.
        val identityConfirmed = amountIdentity > 0L &&
            (requestedId == 0L || amountIdentity == requestedId) &&
            amountRevision == expectedRevision + 1L &&
            canonicalData(body.getJSONObject("data")).similar(quote.getJSONObject("data"))
        require(identityConfirmed) {
            "La respuesta no confirma este presupuesto. Reintenta la misma solicitud."
        }
        val confirmedNumber = independentQuoteNumber(quote)
        val numbering = independentQuoteNumbering(response)
        if (body.has("numbering")) {
            require(quote.has("quote_number") && numbering != null) {
                "El servidor no confirmó la numeración del presupuesto. Reintenta la misma solicitud."
            }
            // The server must report numbering as active, with a next number beyond the one just
            // assigned.
            require(
                numbering.active && numbering.nextNumber > confirmedNumber,
            ) { "El servidor no confirmó la continuación de la numeración. Reintenta la misma solicitud." }
            val requested = checkedQuoteNumberIntent(
                body.getJSONObject("numbering"), requestedId == 0L,
            )
            // When the intent yields a specific number, the server must have assigned exactly that
            // number.
            if (requested != null) require(confirmedNumber == requested) {
                "El servidor confirmó otro número de presupuesto. Reintenta la misma solicitud."
            }
        }
        val totals = quote.getJSONObject("totals")
        val lines = totals.getJSONArray("lines")
        val items = body.getJSONObject("data").getJSONArray("items")
        require(lines.length() == items.length()) { "La respuesta no confirma los importes del presupuesto." }
        var subtotal = 0L
        var tax = 0L
        for (i in 0 until lines.length()) {
            val item = items.getJSONObject(i)
            val line = lines.getJSONObject(i)
            val quantity = item.int("quantity")
            val price = item.int("unit_price_cents")
            val vat = item.int("vat_basis_points")
            val discountValue = item.int("discount_value")
            // require without a message throws IllegalArgumentException.
            require(quantity in 1..10_000 && price in 0..100_000_000 &&
                vat in 0..10_000 && discountValue >= 0)
            // multiplyExact and addExact throw ArithmeticException on overflow rather than
            // wrapping.
            val gross = Math.multiplyExact(quantity, price)
            // Percentages are in basis points, rounded half up.
            val discountCents = when (item.getString("discount_type")) {
                "none" -> 0L.also { require(discountValue == 0L) }
                "percent" -> discountValue.also { require(it <= 10_000L) }
                    .let { (Math.multiplyExact(gross, it) + 5_000L) / 10_000L }
                "fixed" -> discountValue
                else -> throw IllegalStateException("Descuento no válido")
            }
            // A fixed discount larger than the line gross is rejected.
            require(discountCents in 0..gross)
            val discounted = gross - discountCents
            val base: Long
            val lineTax: Long
            when (item.getString("price_mode")) {
                "net" -> {
                    base = discounted
                    // Base 10000 at vat 2100 gives (21000000 + 5000) / 10000 = 2100 tax.
                    lineTax = (Math.multiplyExact(base, vat) + 5_000L) / 10_000L
                }
                "gross" -> {
                    // The price includes VAT, so the base is discounted times 10000 / (10000 +
                    // vat), rounded half up. For 12100 at 2100, (121000000 + 6050) / 12100 gives
                    // 10000, leaving 2100 tax.
                    base = (Math.multiplyExact(discounted, 10_000L) + (10_000L + vat) / 2L) / (10_000L + vat)
                    lineTax = discounted - base
                }
                else -> throw IllegalStateException("Precio no válido")
            }
            // Each returned line must match all four amounts recomputed locally, taken in the same
            // order as the submitted items.
            val confirmed = line.int("base_cents") == base &&
                line.int("tax_cents") == lineTax &&
                line.int("total_cents") == Math.addExact(base, lineTax) &&
                line.int("discount_cents") == discountCents
            require(confirmed) { "Los importes recibidos no coinciden. Reintenta la misma solicitud." }
            subtotal = Math.addExact(subtotal, base)
            tax = Math.addExact(tax, lineTax)
        }
        // The totals must equal the sums of the recomputed lines.
        require(totals.int("subtotal_cents") == subtotal &&
            totals.int("tax_cents") == tax &&
            totals.int("total_cents") == Math.addExact(subtotal, tax)) {
            "Los totales recibidos no coinciden. Reintenta la misma solicitud."
        }
    }

    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0L && companyId > 0L) { "No se pudo identificar la cuenta y empresa." }
        // A pending file is named from the account and company ids, so each pair has at most one
        // pending request.
        return directory.resolve("$accountId-$companyId.json")
    }

    private fun <T> locked(
        accountId: Long,
        companyId: Long,
        submission: Boolean = false,
        action: (Path) -> T,
    ): T {
        val target = file(accountId, companyId)
        Files.createDirectories(directory)
        // The lock file sits beside the journal file in the directory's real path. The submission
        // flag chooses which JournalFileLocks method guards the action.
        val lock = directory.toRealPath().resolve("$accountId-$companyId.lock")
        return if (submission) JournalFileLocks.withSubmissionLock(lock) { action(target) }
        else JournalFileLocks.withFileLock(lock) { action(target) }
    }

    private fun read(target: Path, accountId: Long, companyId: Long): Entry? {
        if (!Files.exists(target)) return null
        // Files larger than 160 KiB are refused before parsing.
        require(Files.size(target) <= 160 * 1024) {
            "El presupuesto pendiente necesita revisión de soporte."
        }
        val json = JSONObject(Files.readString(target, StandardCharsets.UTF_8))
        // The header must match this account and company. The stored request is then rechecked by
        // checkedBody, so a journal file edited by hand fails here.
        require(json.optLong("journal_version") == 1L &&
            json.optLong("account_id") == accountId &&
            json.optLong("company_id") == companyId &&
            json.opt("uncertain") is Boolean) {
            "El presupuesto pendiente no corresponde a esta cuenta y empresa."
        }
        return Entry(
            checkedBody(json.getJSONObject("request"), companyId),
            json.getBoolean("uncertain"),
        )
    }

    // Writes to a temporary file first and then moves it into place.
    private fun write(target: Path, accountId: Long, companyId: Long, entry: Entry) {
        val payload = JSONObject()
            .put("journal_version", 1)
            .put("account_id", accountId)
            .put("company_id", companyId)
            .put("uncertain", entry.uncertain)
            .put("request", entry.body)
        val temporary = Files.createTempFile(directory, "$accountId-$companyId-", ".tmp")
        try {
            FileChannel.open(
                temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
            ).use { channel ->
                val buffer = StandardCharsets.UTF_8.encode(payload.toString())
                while (buffer.hasRemaining()) channel.write(buffer)
                // Forcing content and metadata to disk before the move means the target is never
                // replaced by a partly written file.
                channel.force(true)
            }
            try {
                Files.move(
                    temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Where an atomic move is unsupported, the replacing move still happens, but
                // without atomicity.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * The caller gets a copy and cannot change the checked entry.
     */
    fun load(accountId: Long, companyId: Long): JSONObject? = locked(accountId, companyId) { path ->
        read(path, accountId, companyId)?.body?.let { JSONObject(it.toString()) }
    }

    /**
     * Saving the identical pending request again writes nothing and keeps its stored uncertain
     * flag.
     */
    fun save(accountId: Long, body: JSONObject) {
        val company = body.int("company_id")
        val checked = checkedBody(body, company)
        locked(accountId, company) { path ->
            val current = read(path, accountId, company)
            if (current != null && !current.body.similar(checked)) {
                throw IllegalArgumentException("Hay otro presupuesto pendiente. Reinténtalo antes de guardar uno nuevo.")
            }
            if (current == null) write(path, accountId, company, Entry(checked, uncertain = false))
        }
    }

    fun submit(
        accountId: Long,
        body: JSONObject,
        send: (JSONObject) -> JSONObject,
    ): JSONObject = submitWithHooks(
        accountId = accountId,
        body = body,
        beforeSend = {},
        afterAcknowledgement = { _, _ -> },
        send = send,
    )

    /**
     * Each hook receives its own copy, so a hook cannot change what is journaled or sent.
     */
    internal fun submitWithHooks(
        accountId: Long,
        body: JSONObject,
        beforeSend: (JSONObject) -> Unit,
        afterAcknowledgement: (JSONObject, JSONObject) -> Unit,
        send: (JSONObject) -> JSONObject,
    ): JSONObject {
        val company = body.int("company_id")
        val checked = checkedBody(body, company)
        return locked(accountId, company, submission = true) { path ->
            val current = read(path, accountId, company)
            if (current != null && !current.body.similar(checked)) {
                throw IllegalArgumentException("Hay otro presupuesto pendiente. Reinténtalo antes de guardar uno nuevo.")
            }
            // This flag records whether an earlier attempt for this request already has an unknown
            // outcome.
            val retryWasUncertain = current?.uncertain == true
            beforeSend(JSONObject(checked.toString()))
            // The entry is marked uncertain before sending, so a crash or hang during send leaves
            // it marked.
            write(path, accountId, company, Entry(checked, uncertain = true))
            val response = try {
                // A reply that fails validateAck is thrown into the catch block like a send
                // failure; it is not a DecaApiException, so the entry is kept.
                send(JSONObject(checked.toString())).also { validateAck(checked, it) }
            } catch (failure: Throwable) {
                // The pending entry is only dropped when the server definitely rejected a first attempt.
                val definite = isDefiniteIndependentQuoteRejection(failure)
                // After an uncertain earlier attempt, the server may already hold the quote, so
                // even a definite rejection keeps the entry.
                if (!retryWasUncertain && definite) {
                    Files.deleteIfExists(path)
                }
                throw failure
            }
            // The hook runs before deletion. If it throws, the entry stays on disk marked
            // uncertain.
            afterAcknowledgement(
                JSONObject(checked.toString()),
                JSONObject(response.toString()),
            )
            Files.deleteIfExists(path)
            JSONObject(response.toString())
        }
    }
}

/**
 * Solo un rechazo tipificado del servidor, con estado 4xx y un código conocido, cuenta como rechazo definitivo
 * del presupuesto.
 */
fun isDefiniteIndependentQuoteRejection(failure: Throwable): Boolean =
    (failure as? DecaApiException)?.let {
        // The failure counts as definite only if it is a DecaApiException with
        // structuredRejection, a 4xx status and one of these codes. Any other failure, including a
        // non-API exception, returns false.
        it.structuredRejection &&
            it.status in 400..499 &&
            it.code in setOf(
                "invalid_data",
                "invalid_action",
                "invalid_revision",
                "invalid_request_id",
                "invalid_company",
                "invalid_json",
                "json_required",
                "request_too_large",
                "unauthorized",
                "invalid_token",
                "owner_required",
                "company_access_denied",
                "subscription_required",
                "legal_acceptance_required",
                "quote_conflict",
                "invalid_quote_number",
                "quote_number_conflict",
                "quote_number_exhausted",
                "quote_numbering_update_required",
                "quote_conversion_unavailable",
                "quote_not_accepted",
                "quote_circuit_client_required",
            )
    } == true

package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.quoteAcceptedSnapshot
import es.rentatec.decatransportes.api.validateQuoteAcceptance
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

/**
 * Keeps an accept, replan or circuit conversion of a quote on this PC until the server confirms
 * it, so an unconfirmed one is retried with the same request id and never plans a second service.
 * One operation per account and company.
 */
internal class QuoteAcceptanceJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "quote-acceptance-pending",
    ),
) {
    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0L && companyId > 0L) { "No se pudo identificar la cuenta y empresa." }
        return directory.resolve("$accountId-$companyId.json")
    }

    private fun <T> locked(accountId: Long, companyId: Long, action: (Path) -> T): T {
        val target = file(accountId, companyId)
        Files.createDirectories(directory)
        return JournalFileLocks.withSubmissionLock(directory.toRealPath().resolve("$accountId-$companyId.lock")) { action(target) }
    }

    /** The pending operation's body, or null. */
    fun load(accountId: Long, companyId: Long): JSONObject? = locked(accountId, companyId) { target ->
        if (Files.exists(target)) JSONObject(Files.readString(target, StandardCharsets.UTF_8)).getJSONObject("request") else null
    }

    fun submit(
        accountId: Long,
        body: JSONObject,
        expectCircuit: Boolean,
        originalQuote: JSONObject?,
        send: (JSONObject) -> JSONObject,
    ): JSONObject = locked(accountId, body.getLong("company_id")) { target ->
        val current = if (Files.exists(target)) JSONObject(Files.readString(target, StandardCharsets.UTF_8)) else null
        require(current == null || current.getJSONObject("request").similar(body)) {
            "Hay otra aceptación pendiente. Reinténtala antes de aceptar otro presupuesto."
        }
        // A replan must confirm the same accepted revision, customer and amounts it started from.
        val snapshot = if (body.optString("action") == "replan") {
            current?.optJSONObject("snapshot") ?: originalQuote?.let(::quoteAcceptedSnapshot)
        } else null
        val entry = JSONObject().put("request", body).put("uncertain", true)
        if (snapshot != null) entry.put("snapshot", snapshot)
        atomicBillingWrite(target, entry.toString())
        val response = try {
            send(JSONObject(body.toString())).also { validateQuoteAcceptance(body, it, expectCircuit, snapshot) }
        } catch (failure: Throwable) {
            // Only a definite refusal of a first attempt drops the entry.
            if (current == null && isDefiniteIndependentQuoteRejection(failure)) Files.deleteIfExists(target)
            throw failure
        }
        Files.deleteIfExists(target)
        response
    }
}

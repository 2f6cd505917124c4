package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.DecaDocument
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Keeps the one credit sheet being sent per account and company (its frozen endpoint and body, and
 * the server's proof once it comes), so a sheet that may have consumed a credit is recovered with
 * the same request instead of being sent again.
 */
class CreditDocumentJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "credit-document-pending"
    )
) {
    fun load(accountId: Long, companyId: Long): PendingCreditDocument? {
        val file = file(accountId, companyId)
        if (Files.notExists(file)) return null
        val json = JSONObject(Files.readString(file))
        return PendingCreditDocument(
            accountId, companyId, json.getString("endpoint"), json.getString("body"),
            json.optString("accepted").ifBlank { null }, json.optString("rejected").ifBlank { null },
        )
    }

    /** Stores the attempt; a different attempt already stored for the pair is refused. */
    fun save(pending: PendingCreditDocument) = JournalFileLocks.withFileLock(lock(pending)) {
        load(pending.accountId, pending.companyId)?.let {
            require(it.requestId == pending.requestId) { "Hay una hoja pendiente de confirmar; recupérala antes de crear otra." }
        }
        val temporary = Files.createTempFile(directory, ".credit-document-", ".tmp")
        Files.writeString(temporary, JSONObject().put("endpoint", pending.endpoint).put("body", pending.body)
            .put("accepted", pending.accepted ?: "").put("rejected", pending.rejected ?: "").toString())
        Files.move(temporary, file(pending.accountId, pending.companyId), StandardCopyOption.ATOMIC_MOVE)
    }

    /** Removes the stored attempt once its outcome is shown; only the same attempt is removed. */
    fun consume(pending: PendingCreditDocument) = JournalFileLocks.withFileLock(lock(pending)) {
        require(load(pending.accountId, pending.companyId)?.requestId == pending.requestId) {
            "La hoja pendiente cambió; vuelve a consultar."
        }
        Files.delete(file(pending.accountId, pending.companyId))
    }

    /** The attempt still to be shown to the user: the stored one, whatever its outcome. */
    fun pending(accountId: Long, companyId: Long): PendingCreditDocument? = load(accountId, companyId)

    /** The sheet the server made for the attempt has been shown: the attempt is removed. */
    fun confirm(accountId: Long, companyId: Long, requestId: String, document: DecaDocument) {
        val stored = load(accountId, companyId) ?: return
        require(stored.requestId == requestId && document.id > 0) { "La hoja pendiente cambió; vuelve a consultar." }
        consume(stored)
    }

    /** A verified refusal is kept with its reason until it is shown; once shown, the attempt is removed. */
    fun reject(accountId: Long, companyId: Long, requestId: String, message: String) {
        val stored = load(accountId, companyId) ?: return
        require(stored.requestId == requestId) { "La hoja pendiente cambió; vuelve a consultar." }
        if (stored.rejected == null) save(stored.copy(rejected = message)) else consume(stored)
    }

    fun recordAccepted(pending: PendingCreditDocument) = consume(pending)

    fun recordRejected(pending: PendingCreditDocument) = consume(pending)

    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0 && companyId > 0)
        Files.createDirectories(directory)
        return directory.resolve("$accountId-$companyId.json")
    }

    private fun lock(pending: PendingCreditDocument): Path =
        file(pending.accountId, pending.companyId).resolveSibling("${pending.accountId}-${pending.companyId}.lock")
}

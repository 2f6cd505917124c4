package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.PendingCircuitDocument
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Keeps the single-DeCA confirmation of a circuit on disk (one file per account, company and
 * circuit) from before it is sent until the server acknowledges it, so a lost answer is retried
 * with the same request_id instead of creating a second sheet.
 */
class CircuitDocumentJournal(
    private val base: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "circuit-documents")
) {
    class Entry(val accountId: Long, val operation: PendingCircuitDocument)

    private fun file(accountId: Long, companyId: Long, circuitId: Long): Path {
        require(accountId > 0L && companyId > 0L && circuitId > 0L)
        Files.createDirectories(base)
        require(!Files.isSymbolicLink(base)) { "La carpeta de hojas pendientes no es válida." }
        return base.resolve("account-$accountId-company-$companyId-circuit-$circuitId.json")
    }

    @Synchronized
    fun load(accountId: Long, companyId: Long, circuitId: Long): Entry? {
        val path = file(accountId, companyId, circuitId)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) < 4_000_000L)
        val value = JSONObject(Files.readString(path))
        require(value.getLong("account_id") == accountId) { "La hoja pendiente pertenece a otra cuenta." }
        return Entry(accountId, PendingCircuitDocument.restore(value.getJSONObject("operation"), companyId, circuitId))
    }

    @Synchronized
    fun save(accountId: Long, operation: PendingCircuitDocument) {
        val old = load(accountId, operation.companyId, operation.circuitId)
        if (old != null) {
            // Only the same request may be sent again while one is pending.
            require(old.operation.body().similar(operation.body())) {
                "Hay una hoja de circuito pendiente de comprobar. Reinténtala antes de crear otra."
            }
            return
        }
        val path = file(accountId, operation.companyId, operation.circuitId)
        val temp = Files.createTempFile(path.parent, "pending-", ".tmp")
        try {
            Files.writeString(temp, JSONObject().put("account_id", accountId).put("operation", operation.json()).toString())
            Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    @Synchronized
    fun clear(accountId: Long, operation: PendingCircuitDocument) {
        val old = load(accountId, operation.companyId, operation.circuitId) ?: return
        require(old.operation.body().getString("request_id") == operation.body().getString("request_id"))
        Files.delete(file(accountId, operation.companyId, operation.circuitId))
    }

    /**
     * Journals the attempt, sends it and clears it once acknowledged. A structured rejection means
     * the server applied nothing, so the entry is dropped; any other failure keeps it for a retry.
     */
    fun submit(
        accountId: Long,
        attempt: PendingCircuitDocument,
        send: (PendingCircuitDocument) -> CircuitDocumentAcknowledgement
    ): CircuitDocumentAcknowledgement {
        save(accountId, attempt)
        val acknowledged = try {
            send(attempt)
        } catch (rejected: DecaApiException) {
            if (rejected.structuredRejection) clear(accountId, attempt)
            throw rejected
        }
        clear(accountId, attempt)
        return acknowledged
    }

    /** The attempt left pending for this (company, account, token) identity and circuit, if any. */
    fun pendingFor(identity: Triple<Long, Long, String>, circuitId: Long): PendingCircuitDocument? =
        load(identity.second, identity.first, circuitId)?.operation

    fun acknowledge(identity: Triple<Long, Long, String>, attempt: PendingCircuitDocument, api: DecaApiClient): CircuitDocumentAcknowledgement {
        require(attempt.companyId == identity.first) { "La hoja pendiente es de otra empresa." }
        return submit(identity.second, attempt) { api.confirmCircuitDocument(identity.third, it) }
    }
}

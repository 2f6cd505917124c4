/*
 * Persists at most one pending invoice request per account and company as a small JSON envelope on
 * disk. Every public call runs under a per-pair lock file from JournalFileLocks. submit holds that
 * lock for the whole save, mark, send and clear sequence, and its nested calls re-enter the lock
 * on the same thread. Writes replace the file through a flushed temporary file, and reads check
 * the envelope against the requested account and company.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.api.invoiceCanDiscardPending
import es.rentatec.decatransportes.model.PassengerInvoice
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONObject

internal class InvoiceRequestJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"),
        "RentaTec",
        "invoice-pending"
    )
) {
    /**
     * Both ids must be positive; account 7 and company 3 map to 7-3.json, with 7-3.lock beside it
     * as the lock file.
     */
    private fun file(accountId: Long, companyId: Long): Path = run {
        require(accountId > 0 && companyId > 0) { "No se pudo identificar la cuenta de facturación." }
        directory.resolve("$accountId-$companyId.json")
    }

    private fun <T> locked(
        accountId: Long,
        companyId: Long,
        submitting: Boolean = false,
        action: (Path) -> T
    ): T = file(accountId, companyId).let { target ->
        Files.createDirectories(directory)
        // The directory is created first because toRealPath fails on a missing path. Resolving
        // links gives every call the same lock path, which JournalFileLocks uses as its key.
        val lock = directory.toRealPath().resolve("$accountId-$companyId.lock")
        if (submitting) JournalFileLocks.withSubmissionLock(lock) { action(target) }
        else JournalFileLocks.withFileLock(lock) { action(target) }
    }

    private fun read(target: Path, accountId: Long, companyId: Long): InvoiceJournalEntry? {
        if (!Files.exists(target)) return null
        require(Files.size(target) <= 524_288L) {
            "La factura pendiente necesita revisión de soporte."
        }
        val envelope = JSONObject(Files.readString(target, StandardCharsets.UTF_8))
        // A wrong version, a mismatched account or company, or a missing or non-boolean uncertain
        // flag throws instead of returning null. As a result, save, markAttempted and clear stop
        // rather than overwrite or delete an entry they cannot read.
        require(
            envelope.optLong("journal_version") == 1L &&
                envelope.optLong("account_id") == accountId &&
                envelope.optLong("company_id") == companyId &&
                envelope.opt("uncertain") is Boolean
        ) {
            "El envío de factura no corresponde a esta cuenta y empresa."
        }
        val request = InvoicePendingRequest.restore(envelope.getJSONObject("request"))
        require(request.companyId == companyId) { "La factura pendiente no corresponde a esta empresa." }
        return InvoiceJournalEntry(request, envelope.getBoolean("uncertain"))
    }

    private fun write(target: Path, accountId: Long, entry: InvoiceJournalEntry) {
        val request = entry.request
        val envelope = JSONObject()
            .put("journal_version", 1)
            .put("account_id", accountId)
            .put("company_id", request.companyId)
            .put("uncertain", entry.uncertain)
            .put("request", request.body())
        require(envelope.toString().toByteArray(StandardCharsets.UTF_8).size <= 524_288) {
            "La factura supera el tamaño permitido para un envío seguro. Reduce la longitud de sus conceptos."
        }
        // The temporary file is created inside the journal directory, so the later move stays on
        // one file system.
        val scratch = Files.createTempFile(directory, "$accountId-${request.companyId}-", ".tmp")
        try {
            FileChannel.open(
                scratch,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { channel ->
                val bytes = StandardCharsets.UTF_8.encode(envelope.toString())
                while (bytes.hasRemaining()) channel.write(bytes)
                channel.force(true)
            }
            try {
                // An atomic move swaps the envelope in one step, so a reader sees either the old
                // or the new content. File systems without atomic moves fall back to an ordinary
                // replacing move.
                Files.move(
                    scratch,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(scratch, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this does nothing; after a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(scratch)
        }
    }

    fun load(accountId: Long, companyId: Long): InvoiceJournalEntry? =
        locked(accountId, companyId) { target -> read(target, accountId, companyId) }

    fun save(accountId: Long, pending: InvoicePendingRequest) = locked(
        accountId,
        pending.companyId
    ) { target ->
        val current = read(target, accountId, pending.companyId)
        // An identical request, compared with JSONObject.similar, keeps the stored entry, so a
        // repeated save does not reset its uncertain flag. A different request throws.
        require(current == null || current.request.body().similar(pending.body())) {
            "Hay otra factura pendiente. Confírmala antes de emitir una nueva."
        }
        write(target, accountId, current ?: InvoiceJournalEntry(pending, uncertain = false))
    }

    /**
     * Sets uncertain to true before sending and returns the previous value. The first attempt
     * returns false; a retry of an entry already marked by an earlier attempt returns true.
     */
    private fun markAttempted(accountId: Long, pending: InvoicePendingRequest): Boolean =
        locked(accountId, pending.companyId) { target ->
            val current = read(target, accountId, pending.companyId)
                ?: throw IllegalStateException("No se pudo conservar la factura antes de enviarla.")
            require(current.request.body().similar(pending.body())) { "Se conserva otra factura pendiente." }
            write(target, accountId, current.copy(uncertain = true))
            current.uncertain
        }

    fun clear(accountId: Long, companyId: Long, acknowledgedKey: String) =
        locked(accountId, companyId) { target ->
            val current = read(target, accountId, companyId)
            require(current == null || current.request.key == acknowledgedKey) { "Se conserva otra factura pendiente." }
            Files.deleteIfExists(target)
            Unit
        }

    fun submit(
        accountId: Long,
        pending: InvoicePendingRequest,
        send: (InvoicePendingRequest) -> PassengerInvoice
    ): PassengerInvoice = locked(accountId, pending.companyId, submitting = true) {
        // The order matters: persist, mark as attempted, then send. If the process dies during
        // send, the entry is left on disk flagged uncertain.
        save(accountId, pending)
        val priorUncertainty = markAttempted(accountId, pending)
        val invoice = try {
            send(pending)
        } catch (failure: Throwable) {
            // invoiceCanDiscardPending decides from the failure and the earlier uncertainty
            // whether the entry may go; otherwise it stays on disk, and the failure is rethrown
            // either way.
            if (invoiceCanDiscardPending(failure, priorUncertainty)) {
                clear(accountId, pending.companyId, pending.key)
            }
            throw failure
        }
        clear(accountId, pending.companyId, pending.key)
        invoice
    }
}

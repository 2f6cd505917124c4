/*
 * Keeps a per-invoice JSON journal of fiscal operations while they are being sent, so an
 * interrupted send leaves a record behind. Each public call goes through locked, which checks the
 * ids, resolves the real journal folder and holds a per-invoice lock file while reading or
 * writing. submit records the operation as uncertain before calling send. It then deletes the
 * record on success, or after a failure that verifactuCanDiscardPending accepts. load reads the
 * same record under the ordinary lock.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.api.verifactuCanDiscardPending
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONObject

/**
 * The default folder lives under APPDATA when that variable is set, otherwise under the user's
 * home directory.
 */
class VerifactuOperationJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"),
        "RentaTec",
        "verifactu-pending"
    )
) {
    private fun <T> locked(
        accountId: Long,
        companyId: Long,
        invoiceId: Long,
        submission: Boolean = false,
        block: (Path) -> T
    ): T {
        require(accountId > 0 && companyId > 0 && invoiceId > 0) {
            "No se ha identificado la cuenta, empresa o factura."
        }
        Files.createDirectories(directory)
        // A linked folder is refused, so lock and journal files are not placed wherever a link
        // points.
        if (Files.isSymbolicLink(directory)) {
            throw IllegalArgumentException("La carpeta de operaciones pendientes no puede ser un enlace.")
        }
        val realDirectory = directory.toRealPath()
        val lock = realDirectory.resolve("$accountId-$companyId-$invoiceId.lock")
        // Anything other than a plain file in the lock's place, such as a folder or link, is
        // rejected before locking.
        if (Files.exists(lock, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS)
        ) {
            throw IllegalArgumentException("Bloqueo de operaciones no válido.")
        }
        val path = realDirectory.resolve("$accountId-$companyId-$invoiceId.json")
        return if (submission) {
            JournalFileLocks.withSubmissionLock(lock) { block(path) }
        } else {
            JournalFileLocks.withFileLock(lock) { block(path) }
        }
    }

    private fun read(
        path: Path,
        accountId: Long,
        companyId: Long,
        invoiceId: Long
    ): VerifactuJournalEntry? {
        // A missing file means nothing is pending, so the result is null.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        // An empty file or one over 16 KiB (16384 bytes) is rejected and left untouched for manual
        // review.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
            Files.size(path).let { it <= 0 || it > 16 * 1024L }
        ) {
            throw IllegalArgumentException("La operación fiscal pendiente necesita revisión; se conserva sin modificar.")
        }
        // At most 16385 bytes are read, so a file that grew after the size check is caught below
        // instead of being read whole.
        val text = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use {
            it.readNBytes((16 * 1024) + 1)
        }
        if (text.size > 16 * 1024) {
            throw IllegalArgumentException("La operación fiscal pendiente supera el tamaño permitido.")
        }
        val stored = JSONObject(String(text, StandardCharsets.UTF_8))
        // The uncertain flag must be a real boolean, not a string or number.
        if (stored.opt("version") != 1 ||
            stored.optLong("account_id") != accountId ||
            stored.opt("uncertain") !is Boolean
        ) {
            throw IllegalArgumentException("La operación fiscal no corresponde a esta cuenta.")
        }
        val operation = PendingVerifactuOperation.restore(stored.getJSONObject("request"))
        // The request's own company and invoice must match the key, so a record filed under
        // another invoice is refused.
        if (operation.companyId != companyId || operation.invoiceId != invoiceId) {
            throw IllegalArgumentException("La operación fiscal no corresponde a esta empresa y factura.")
        }
        return VerifactuJournalEntry(
            operation,
            stored.getBoolean("uncertain")
        )
    }

    private fun write(path: Path, accountId: Long, entry: VerifactuJournalEntry) {
        val stored = JSONObject()
            .put("version", 1)
            .put("account_id", accountId)
            .put("uncertain", entry.uncertain)
            .put("request", entry.operation.body())
        // The temporary file sits in the same folder so the final move can be atomic.
        val temporary = Files.createTempFile(path.parent, ".vf-pending-", ".tmp")
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { channel ->
                val buffer = StandardCharsets.UTF_8.encode(stored.toString())
                // A channel write may be partial, so it loops until the buffer is drained; force
                // then flushes the bytes before the rename.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            Files.move(
                temporary,
                path,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temporary file is gone, so this only clears leftovers
            // from a failed write.
            Files.deleteIfExists(temporary)
        }
    }

    fun load(accountId: Long, companyId: Long, invoiceId: Long): VerifactuJournalEntry? {
        return locked(accountId, companyId, invoiceId) { path ->
            read(path, accountId, companyId, invoiceId)
        }
    }

    fun submit(
        accountId: Long,
        pending: PendingVerifactuOperation,
        send: (PendingVerifactuOperation) -> VerifactuAcknowledgement
    ): VerifactuAcknowledgement {
        return locked(accountId, pending.companyId, pending.invoiceId, submission = true) { path ->
            val existing = read(path, accountId, pending.companyId, pending.invoiceId)
            // A pending record with a different body blocks the new submission; an identical body,
            // compared as JSON, is resent.
            if (existing != null && !existing.operation.body().similar(pending.body())) {
                throw IllegalArgumentException("Recupera primero la operación fiscal pendiente con su misma clave.")
            }
            // Marking the record uncertain before sending means a crash during send leaves it for
            // load to return.
            write(path, accountId, VerifactuJournalEntry(pending, uncertain = true))
            val acknowledgement = try {
                send(pending)
            } catch (error: Throwable) {
                // The decision receives the error and whether the earlier record was uncertain,
                // false when there was none; kept records stay for recovery, and the error is
                // rethrown either way.
                if (verifactuCanDiscardPending(
                        error,
                        existing?.uncertain ?: false
                    )
                ) {
                    Files.deleteIfExists(path)
                }
                throw error
            }
            Files.deleteIfExists(path)
            acknowledgement
        }
    }
}

/*
 * Keeps at most one pending workshop request per account and company as a JSON file, so an
 * unacknowledged submission survives a restart. Every public call goes through locked, which
 * resolves the account-company file and runs its body under a lock file beside it. submit holds
 * the submission lock and inside it calls save and clear, which each take the regular lock in
 * turn. save writes through a temporary file and a move; read checks the envelope's version,
 * account and company before restoring the request; clear deletes only when the stored key
 * matches.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.api.workshopCanDiscardPending
import es.rentatec.decatransportes.model.WorkshopAcknowledgement
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONObject

class WorkshopRequestJournal(
    private val directory: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "workshop-pending"),
) {
    /**
     * Both ids must be positive; for account 7 and company 3 the journal is 7-3.json inside the
     * directory.
     */
    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0 && companyId > 0) { "No se pudo identificar la cuenta de taller." }
        return directory.resolve("$accountId-$companyId.json")
    }
    private fun <T> locked(accountId: Long, companyId: Long, submitting: Boolean = false, action: Path.() -> T): T {
        val target = file(accountId, companyId)
        // Created before toRealPath below, which fails on a path that does not exist.
        Files.createDirectories(directory)
        // Los procesos de un mismo equipo deben coincidir también en el nombre
        // canónico del directorio, no solo en el fichero lógico de la sesión.
        val lockPath = directory.toRealPath().resolve("$accountId-$companyId.lock")
        return if (submitting) JournalFileLocks.withSubmissionLock(lockPath) { target.action() }
        else JournalFileLocks.withFileLock(lockPath) { target.action() }
    }
    private fun read(target: Path, accountId: Long, companyId: Long): WorkshopPendingRequest? {
        if (!Files.exists(target)) return null
        // Files over 65,536 bytes are refused before parsing, raising IllegalArgumentException
        // like the other checks here.
        require(Files.size(target) <= 65_536) { "El envío pendiente necesita revisión de soporte." }
        val envelope = JSONObject(
            Files.readString(target, StandardCharsets.UTF_8),
        )
        // optLong yields 0 for a missing field, so an envelope lacking any of these three fields
        // fails this check.
        require(
            envelope.optLong("journal_version") == 1L &&
                envelope.optLong("account_id") == accountId &&
                envelope.optLong("company_id") == companyId,
        ) { "El envío pendiente no corresponde a esta cuenta y empresa." }
        val pending = WorkshopPendingRequest.restore(envelope.getJSONObject("request"))
        require(pending.companyId == companyId) { "El envío pendiente no corresponde a esta empresa." }
        return pending
    }
    fun load(accountId: Long, companyId: Long): WorkshopPendingRequest? =
        locked(accountId, companyId) { read(this, accountId, companyId) }
    fun save(accountId: Long, pending: WorkshopPendingRequest): Unit = locked(accountId, pending.companyId) {
        val existing = read(this, accountId, pending.companyId)
        // Saving the same body again is accepted, which lets submit retry a request already in the
        // journal; a different body is refused.
        require(existing == null || existing.body().similar(pending.body())) {
            "Ya existe un envío de taller pendiente. Confírmalo antes de crear otro."
        }
        val envelope = JSONObject()
            .put("journal_version", 1)
            .put("account_id", accountId)
            .put("company_id", pending.companyId)
            .put("request", pending.body())
        // The temporary file is created in the journal directory itself, so the move below stays
        // within one directory.
        val temporary = Files.createTempFile(directory, "$accountId-${pending.companyId}-", ".tmp")
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
            ).use { channel ->
                val bytes = StandardCharsets.UTF_8.encode(envelope.toString())
                while (bytes.hasRemaining()) channel.write(bytes)
                channel.force(true)
            }
            try {
                Files.move(
                    temporary,
                    this,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fallback keeps the replacement working where the file system cannot move
                // atomically.
                Files.move(
                    temporary,
                    this,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move this finds nothing; after a failed write or move it removes
            // the leftover temporary file.
            Files.deleteIfExists(temporary)
        }
    }

    fun clear(accountId: Long, companyId: Long, acknowledgedKey: String): Unit =
        locked(accountId, companyId) {
            val existing = read(this, accountId, companyId)
            require(existing == null || existing.key == acknowledgedKey) {
                "Se conserva otro envío de taller pendiente."
            }
            Files.deleteIfExists(this)
        }

    // Mantiene el bloqueo de envío durante toda la llamada remota, de modo que dos
    // procesos del mismo equipo no envíen a la vez la misma clave.
    fun submit(
        accountId: Long,
        pending: WorkshopPendingRequest,
        send: (WorkshopPendingRequest) -> WorkshopAcknowledgement,
    ): WorkshopAcknowledgement = locked(accountId, pending.companyId, submitting = true) {
        // Checked before save, so the discard decision can tell a fresh journal entry from one an
        // earlier run left behind.
        val previouslyPending = read(this, accountId, pending.companyId) != null
        save(accountId, pending)
        val acknowledgement = try {
            send(pending)
        } catch (failure: Throwable) {
            // On failure the entry is removed only when workshopCanDiscardPending allows it; the
            // failure is rethrown either way.
            if (workshopCanDiscardPending(failure, previouslyPending)) {
                clear(accountId, pending.companyId, pending.key)
            }
            throw failure
        }
        // A returned acknowledgement always clears the entry for this request's key.
        clear(accountId, pending.companyId, pending.key)
        acknowledgement
    }
}

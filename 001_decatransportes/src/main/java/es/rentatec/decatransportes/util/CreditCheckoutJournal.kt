/*
 * Keeps at most one pending credit-package checkout per account and company as a small JSON file,
 * which begin reuses until resolve deletes it for a paid or closed_unpaid state. Every read and
 * write runs inside locked, which holds a per-pair lock file under the canonical directory. read
 * checks the record's size, version, ids, package and request ID format. New records are flushed
 * to disk and then atomically moved into place.
 */
package es.rentatec.decatransportes.util

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import org.json.JSONObject

/**
 * Defaults to a folder under APPDATA, or under the user home when that variable is unset.
 */
class CreditCheckoutJournal(
    private val directory: Path = Path.of(
        System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec",
        "credit-checkout-pending"
    )
) {
    fun load(accountId: Long, companyId: Long): PendingCreditCheckout? {
        require(accountId > 0 && companyId > 0)
        // Returns null before locking, so nothing is created on disk when no record exists.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) return null
        // An existing directory must not be a symbolic link; otherwise this throws.
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(directory))
        val file = directory.resolve("$accountId-$companyId.json")
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) return null
        return locked(accountId, companyId) { read(it, accountId, companyId) }
    }

    /**
     * Returns the stored checkout when it is for the same package, or writes a new one with a
     * random UUID request ID.
     */
    fun begin(accountId: Long, companyId: Long, packageId: String): PendingCreditCheckout =
        locked(accountId, companyId) { file ->
            require(packageId in setOf("credits_10", "credits_20", "credits_50"))
            read(file, accountId, companyId)?.also {
                // For example, with credits_10 pending, asking for credits_20 throws instead of
                // replacing the record.
                require(it.packageId == packageId) {
                    "Comprueba la recarga pendiente antes de elegir otro paquete."
                }
            } ?: PendingCreditCheckout(
                accountId, companyId, packageId, UUID.randomUUID().toString()
            ).also { pending ->
                val bytes = JSONObject().put("version", 1).put("account_id", accountId)
                    .put("company_id", companyId).put("package_id", packageId)
                    .put("request_id", pending.requestId).toString()
                    .toByteArray(Charsets.UTF_8)
                // The temporary file sits in the target's own directory, so ATOMIC_MOVE stays on
                // one file system.
                val temporary = Files.createTempFile(
                    file.parent, ".credit-checkout-", ".tmp"
                )
                try {
                    FileChannel.open(
                        temporary, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING
                    ).use { channel ->
                        val buffer = ByteBuffer.wrap(bytes)
                        while (buffer.hasRemaining()) channel.write(buffer)
                        // Flushes data and metadata to storage before the rename publishes the
                        // file.
                        channel.force(true)
                    }
                    Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move this finds nothing; after a failure it removes the
                    // leftover temporary file.
                    Files.deleteIfExists(temporary)
                }
            }
        }

    fun resolve(pending: PendingCreditCheckout, state: String) =
        locked(pending.accountId, pending.companyId) { file ->
            require(state in setOf("paid", "closed_unpaid"))
            // Data class equality compares all four fields, so a missing record or a different
            // request ID throws instead of deleting.
            require(read(file, pending.accountId, pending.companyId) == pending) {
                "La recarga pendiente cambió; vuelve a consultar."
            }
            Files.delete(file)
        }

    private fun <T> locked(accountId: Long, companyId: Long, action: (Path) -> T): T {
        require(accountId > 0 && companyId > 0)
        Files.createDirectories(directory)
        require(!Files.isSymbolicLink(directory))
        // The record and lock paths are built from the canonical directory path.
        val root = directory.toRealPath()
        val target = root.resolve("$accountId-$companyId.json")
        val lock = root.resolve("$accountId-$companyId.lock")
        // An existing lock path must be a regular file, not a link.
        require(!Files.exists(lock, LinkOption.NOFOLLOW_LINKS) ||
            Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS))
        return JournalFileLocks.withFileLock(lock) { action(target) }
    }

    private fun read(file: Path, accountId: Long, companyId: Long): PendingCreditCheckout? {
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) return null
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
            Files.size(file) in 1..4096) {
            "La recarga pendiente necesita revisión."
        }
        val value = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).use {
            String(it.readNBytes(4097), Charsets.UTF_8)
        }
        val json = JSONObject(value)
        val packageId = json.optString("package_id")
        val requestId = json.optString("request_id")
        // optInt and optLong yield 0 for missing keys, so absent fields fail. The UUID round trip
        // also demands the lowercase canonical form, so an uppercase request ID is rejected.
        require(json.optInt("version") == 1 &&
            json.optLong("account_id") == accountId &&
            json.optLong("company_id") == companyId &&
            packageId in setOf("credits_10", "credits_20", "credits_50") &&
            runCatching { UUID.fromString(requestId).toString() == requestId }.getOrDefault(false)) {
            "La recarga pendiente necesita revisión."
        }
        return PendingCreditCheckout(accountId, companyId, packageId, requestId)
    }
}

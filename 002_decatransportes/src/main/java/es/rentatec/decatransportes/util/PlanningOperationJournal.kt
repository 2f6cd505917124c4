/*
 * save wraps the account, company, endpoint and body in one JSON record, writes it to a temp file
 * and moves it into place atomically. load reads the record back and rejects any file whose ids or
 * endpoint do not match. While a record exists, saving the identical request succeeds without
 * rewriting, and saving any other request throws. clear deletes the record only for a matching
 * request_key. Every public method is synchronized on the object, so calls within one JVM never
 * interleave.
 */
package es.rentatec.decatransportes.util

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import org.json.JSONObject

// Keeps at most one pending planning operation per account and company on disk.
object PlanningOperationJournal {
    /**
     * Only these endpoints may be saved, and load rejects a record naming any other.
     */
    private val endpoints = setOf("school_routes.php", "service_multi.php", "vehicle_tasks.php")

    /**
     * The folder is APPDATA if set, otherwise the user home; a non-positive id throws
     * IllegalArgumentException.
     */
    private fun file(accountId: Long, companyId: Long): Path {
        require(accountId > 0L && companyId > 0L)
        val base = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "planning-pending")
        Files.createDirectories(base)
        // Checked after creation, so a symlinked folder is refused before any record is read or
        // written through it.
        require(!Files.isSymbolicLink(base)) { "La carpeta de operaciones pendientes no es válida." }
        return base.resolve("account-$accountId-company-$companyId.json")
    }

    @Synchronized
    fun load(accountId: Long, companyId: Long): JSONObject? {
        val path = file(accountId, companyId)
        // A missing file means nothing is pending.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        // With NOFOLLOW_LINKS a symlink fails the regular-file check; files of 2,000,000 bytes or
        // more are refused.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) < 2_000_000L)
        val value = JSONObject(Files.readString(path))
        // A record stored for another account or company throws here instead of being returned.
        require(value.getLong("account_id") == accountId && value.getLong("company_id") == companyId)
        require(value.getString("endpoint") in endpoints)
        return value
    }

    @Synchronized
    fun save(accountId: Long, companyId: Long, endpoint: String, body: JSONObject) {
        require(endpoint in endpoints)
        // A missing company_id reads as 0 and cannot match, since file() accepts only positive
        // ids.
        require(body.optLong("company_id") == companyId && body.optString("request_key").isNotBlank())
        val old = load(accountId, companyId)
        if (old != null) {
            // An identical pending request counts as a retry and nothing is rewritten.
            require(old.getString("endpoint") == endpoint && old.getJSONObject("body").similar(body)) {
                "Hay una operación pendiente de comprobar. Reinténtala con su misma solicitud antes de crear otra."
            }
            return
        }
        val path = file(accountId, companyId)
        // Created in the target folder so the atomic move stays on one file system.
        val temp = Files.createTempFile(path.parent, "pending-", ".tmp")
        try {
            Files.writeString(temp, JSONObject().put("account_id", accountId).put("company_id", companyId)
                .put("endpoint", endpoint).put("body", body).toString())
            Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path is gone, so this removes only leftovers from a
            // failed write or move.
            Files.deleteIfExists(temp)
        }
    }

    @Synchronized
    fun clear(accountId: Long, companyId: Long, key: String) {
        val old = load(accountId, companyId) ?: return
        // A mismatched key throws and keeps the pending record.
        require(old.getJSONObject("body").getString("request_key") == key)
        Files.delete(file(accountId, companyId))
    }
}

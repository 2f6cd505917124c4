/*
 * Keeps one JSON receipt file for each server-acknowledged standalone circuit attempt, plus an
 * optional sibling marker that records the receipt as shown. stage checks the response through the
 * attempt, then writes the receipt atomically under a per-receipt file lock, or confirms that an
 * existing receipt matches. Every load runs read, which checks the field set, the ids, the body
 * hash and the file name again. listUnseen gathers the receipts for one account, company and
 * membership and drops those whose marker validates; markShown writes that marker under the same
 * lock. Any mismatch fails through require with IllegalArgumentException.
 */
package es.rentatec.decatransportes.util

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import org.json.JSONObject

class StandaloneCircuitAcceptedStore(
    private val directory: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "standalone-circuit-accepted")
) {
    /**
     * Returns the real path, so load's parent comparison only accepts caller paths that are
     * already in resolved form.
     */
    private fun root(): Path {
        Files.createDirectories(directory)
        require(!Files.isSymbolicLink(directory)); return directory.toRealPath()
    }

    /**
     * Produces 64 lowercase hex characters; receipts and markers both store this hash of the body
     * text.
     */
    private fun sha(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * read rebuilds this name from the stored body, so a renamed or copied receipt fails to load.
     */
    private fun file(root: Path, a: StandaloneCircuitAttempt): Path =
        root.resolve("${a.accountId}-${a.companyId}-${a.membershipId}-${a.requestId}.accepted.json")

    /**
     * For example, 1-2-3-r.accepted.json becomes 1-2-3-r.accepted.json.shown.json, which
     * listUnseen's ".accepted.json" suffix filter skips.
     */
    private fun marker(path: Path): Path = path.resolveSibling(path.fileName.toString() + ".shown.json")

    private fun write(root: Path, target: Path, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        // The cap matches the 6,000,000-byte size limit in read, so anything written can be read
        // back.
        require(bytes.size <= 6_000_000)
        // The temp file sits in root, so the atomic move stays within one file system.
        val temp = Files.createTempFile(root, ".accepted-circuit-", ".tmp")
        try {
            FileChannel.open(temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                val buffer = StandardCharsets.UTF_8.encode(body)
                while (buffer.hasRemaining()) channel.write(buffer)
                // Flushes the content to disk before the rename makes it visible under the target
                // name.
                channel.force(true)
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(temp)
        }
    }

    private fun read(path: Path, account: Long, company: Long, member: Long): AcceptedCircuitReceipt {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1..6_000_000)
        // Reads at most one byte past the limit, guarding against a file that grew after the size
        // check.
        val text = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { String(it.readNBytes(6_000_001), StandardCharsets.UTF_8) }
        val record = JSONObject(text)
        // Requires an exact key match, so a record with a missing or extra field is rejected.
        require(record.keySet() == setOf("version", "account_id", "company_id", "membership_id", "expected_version", "body_json", "body_sha256", "response_json"))
        require(record.optInt("version") == 1 && record.optLong("account_id") == account && record.optLong("company_id") == company && record.optLong("membership_id") == member)
        val body = record.getString("body_json")
        require(record.getString("body_sha256") == sha(body))
        val attempt = StandaloneCircuitAttempt.fromFrozen(account, company, member, body, record.getInt("expected_version"))
        // Binds the stored request id in the file name to the rebuilt attempt.
        require(path == file(path.parent, attempt))
        // Checks the stored response again through acknowledge, just as stage did before writing.
        return AcceptedCircuitReceipt(attempt, attempt.acknowledge(JSONObject(record.getString("response_json"))))
    }

    fun stage(attempt: StandaloneCircuitAttempt, response: JSONObject): Path {
        // Verifies the response first, so an unacknowledged response is never persisted.
        val verified = attempt.acknowledge(response)
        val root = root(); val target = file(root, attempt)
        val lock = target.resolveSibling(target.fileName.toString() + ".lock")
        // A lock path that exists but is not a regular file, such as a link or a directory, aborts
        // staging.
        require(!Files.exists(lock, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS))
        return JournalFileLocks.withFileLock(lock) {
            // Staging the same attempt twice is idempotent only if body, expected version and
            // document id all match; otherwise it throws.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                val old = read(target, attempt.accountId, attempt.companyId, attempt.membershipId)
                require(old.attempt.bodyText() == attempt.bodyText() && old.attempt.expectedVersion == attempt.expectedVersion &&
                    old.response.getJSONObject("document").getLong("id") == verified.getJSONObject("document").getLong("id"))
            } else {
                val body = attempt.bodyText()
                val record = JSONObject().put("version", 1).put("account_id", attempt.accountId).put("company_id", attempt.companyId)
                    .put("membership_id", attempt.membershipId).put("expected_version", attempt.expectedVersion)
                    .put("body_json", body).put("body_sha256", sha(body)).put("response_json", verified.toString())
                // Reads the file back so the new receipt passes the same checks as any later load.
                write(root, target, record.toString()); read(target, attempt.accountId, attempt.companyId, attempt.membershipId)
            }
            target
        }
    }

    fun load(path: Path, account: Long, company: Long, member: Long): AcceptedCircuitReceipt {
        val root = root(); val absolute = path.toAbsolutePath().normalize()
        // Accepts only files directly inside root; a relative path is resolved against the working
        // directory first.
        require(absolute.parent == root && !Files.isSymbolicLink(absolute))
        return read(absolute, account, company, member)
    }

    fun listUnseen(account: Long, company: Long, member: Long): List<Pair<Path, AcceptedCircuitReceipt>> {
        require(account > 0 && company > 0 && member > 0)
        val root = root(); val prefix = "$account-$company-$member-"
        val paths = Files.list(root).use { s ->
            s.filter { it.fileName.toString().startsWith(prefix) && it.fileName.toString().endsWith(".accepted.json") }
                .sorted().limit(1001).toList()
        }
        // Fetching 1001 paths detects more than 1000 matches and throws rather than silently
        // truncating.
        require(paths.size <= 1000)
        // One invalid receipt or marker throws and aborts the whole listing.
        return paths.mapNotNull { path -> val r = load(path, account, company, member); if (shown(path, r)) null else path to r }
    }

    private fun shown(path: Path, receipt: AcceptedCircuitReceipt): Boolean {
        val flag = marker(path)
        if (!Files.exists(flag, LinkOption.NOFOLLOW_LINKS)) return false
        // An absent marker means unseen, but a marker that is present and malformed or mismatched
        // throws rather than returning false.
        require(Files.isRegularFile(flag, LinkOption.NOFOLLOW_LINKS) && Files.size(flag) in 1..8192)
        val text = Files.newInputStream(flag, LinkOption.NOFOLLOW_LINKS).use { String(it.readNBytes(8_193), StandardCharsets.UTF_8) }
        val obj = JSONObject(text)
        require(obj.keySet() == setOf("version", "request_id", "body_sha256", "document_id") && obj.optInt("version") == 1 &&
            obj.optString("request_id") == receipt.attempt.requestId &&
            obj.optString("body_sha256") == sha(receipt.attempt.bodyText()) &&
            obj.optLong("document_id") == receipt.response.getJSONObject("document").getLong("id"))
        return true
    }

    fun markShown(path: Path, account: Long, company: Long, member: Long) {
        // Loads first, so marking fails for a receipt that would not validate.
        val receipt = load(path, account, company, member); val root = root(); val absolute = path.toAbsolutePath().normalize()
        val flag = marker(absolute); val lock = absolute.resolveSibling(absolute.fileName.toString() + ".lock")
        require(!Files.exists(lock, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS))
        JournalFileLocks.withFileLock(lock) {
            if (!shown(absolute, receipt)) {
                val body = JSONObject().put("version", 1).put("request_id", receipt.attempt.requestId).put("body_sha256", sha(receipt.attempt.bodyText()))
                    .put("document_id", receipt.response.getJSONObject("document").getLong("id")).toString()
                write(root, flag, body); require(shown(absolute, receipt))
            }
        }
    }
}

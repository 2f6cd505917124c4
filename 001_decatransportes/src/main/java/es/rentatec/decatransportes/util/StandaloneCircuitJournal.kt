package es.rentatec.decatransportes.util

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Keeps the one standalone circuit sending of an account, company and membership on disk from
 * before it is sent until its answer is settled: an accepted receipt goes to the accepted store, a
 * definitive rejection to the rejected drafts, and only then the entry is cleared. Any other
 * outcome keeps it, so the same request can be sent again.
 */
class StandaloneCircuitJournal(
    private val directory: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "RentaTec", "standalone-circuit-pending"),
    private val acceptedStore: StandaloneCircuitAcceptedStore = StandaloneCircuitAcceptedStore(),
    private val rejectedStore: StandaloneRejectedDraftStore = StandaloneRejectedDraftStore(),
) {
    private fun file(accountId: Long, companyId: Long, membershipId: Long): Path {
        require(accountId > 0L && companyId > 0L && membershipId > 0L)
        Files.createDirectories(directory)
        require(!Files.isSymbolicLink(directory)) { "La carpeta de envíos pendientes no es válida." }
        return directory.resolve("$accountId-$companyId-$membershipId.json")
    }

    @Synchronized
    fun load(accountId: Long, companyId: Long, membershipId: Long): StandaloneCircuitAttempt? {
        val path = file(accountId, companyId, membershipId)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) < 1_100_000L) { "El envío pendiente necesita revisión." }
        val record = JSONObject(Files.readString(path, StandardCharsets.UTF_8))
        return StandaloneCircuitAttempt.fromFrozen(accountId, companyId, membershipId, record.getString("body_json"), record.getInt("expected_version"))
    }

    @Synchronized
    private fun save(attempt: StandaloneCircuitAttempt) {
        load(attempt.accountId, attempt.companyId, attempt.membershipId)?.let { pending ->
            // Only the same request may be sent again while one is pending.
            require(pending.bodyText() == attempt.bodyText() && pending.expectedVersion == attempt.expectedVersion) {
                "Hay un envío de circuito pendiente; recupéralo antes de crear otro."
            }
            return
        }
        val path = file(attempt.accountId, attempt.companyId, attempt.membershipId)
        val temp = Files.createTempFile(path.parent, ".pending-circuit-", ".tmp")
        try {
            Files.writeString(temp, JSONObject().put("body_json", attempt.bodyText()).put("expected_version", attempt.expectedVersion).toString())
            Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    @Synchronized
    private fun clear(attempt: StandaloneCircuitAttempt) {
        val pending = load(attempt.accountId, attempt.companyId, attempt.membershipId) ?: return
        require(pending.requestId == attempt.requestId)
        Files.delete(file(attempt.accountId, attempt.companyId, attempt.membershipId))
    }

    /** Journals the attempt, sends its body and settles the answer; returns the server's answer. */
    fun submit(attempt: StandaloneCircuitAttempt, send: (JSONObject) -> JSONObject): JSONObject {
        save(attempt)
        val response = send(attempt.body())
        if (response.opt("ok") == true) {
            acceptedStore.stage(attempt, response)
        } else {
            rejectedStore.stage(attempt, response)
        }
        clear(attempt)
        return response
    }
}

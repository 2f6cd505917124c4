/*
 * Exercises StandaloneRejectedDraftStore directly. A refused attempt is staged together with its
 * receipt and listed only under the account, company and membership it belongs to. It can then be
 * claimed once into a new attempt with a corrected body. The receipt must describe the exact body
 * that was sent, and a claim is refused if it repeats the old body or the draft was already
 * claimed.
 */
package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

class StandaloneRecoveryTest {
    /**
     * Each call draws a new request id unless one is passed, so two bodies differ even when their
     * content is the same.
     */
    private fun body(requestId: String = UUID.randomUUID().toString()) = JSONObject().put("action", "create").put("company_id", 12)
        .put("request_id", requestId).put("client_platform", "windows").put("app_version", 222).put("circuit_name", "Ruta de invierno")
        .put("period_start", "2026-12-20").put("period_end", "2026-12-21").put("operation_scope", "national")
        .put("journeys", JSONArray().put(JSONObject().put("date", "2026-12-20").put("origin", "Arucas").put("destination", "Teror")))
        .toString()

    // A sending the server refused for good is kept as a draft; it is listed for the same
    // account, company and membership only, and recovered once into a new attempt.
    @Test
    fun rejectedDraftIsKeptAndRecoveredOnce() {
        val store = StandaloneRejectedDraftStore(Files.createTempDirectory("rejected"))
        // Account 7, company 12 and membership 3 are the same three ids that the receipt repeats
        // below.
        val attempt = StandaloneCircuitAttempt.fromFrozen(7, 12, 3, body())
        // This is the lower-case hex SHA-256 of the exact body text, and it is what ties the
        // receipt to this attempt.
        val sha = MessageDigest.getInstance("SHA-256").digest(attempt.bodyText().toByteArray()).joinToString("") { "%02x".format(it) }
        val receipt = JSONObject().put("ok", false).put("contract", "standalone-circuit-v1").put("company_id", 12).put("account_id", 7)
            .put("membership_id", 3).put("request_id", attempt.requestId).put("request_body_sha256", sha).put("outcome", "rejected")
            .put("no_commit", true).put("definitive", true).put("replayed", false).put("code", "plate_unknown").put("message", "Matrícula desconocida")
        // A receipt carrying a different body hash is refused and stages nothing.
        assertFailsWith<IllegalArgumentException> { store.stage(attempt, JSONObject(receipt.toString()).put("request_body_sha256", "0".repeat(64))) }
        store.stage(attempt, receipt)
        // Membership 4 sees no drafts, because listing needs all three ids to match.
        assertTrue(store.listOpen(7, 12, 4).isEmpty())
        val draft = store.listOpen(7, 12, 3).single().second
        assertEquals("plate_unknown", draft.code)
        // No resume exists before the draft is claimed.
        assertNull(store.loadResume(draft))
        // Claiming with the unchanged body is refused, so a correction has to differ from what was
        // refused.
        assertFailsWith<IllegalArgumentException> { store.claimResume(draft, attempt.bodyText()) }
        val corrected = body()
        val resumed = store.claimResume(draft, corrected)
        // The claimed resume is stored and reads back with the same request id.
        assertEquals(resumed.requestId, store.loadResume(draft)!!.requestId)
        // A second claim of the same draft is refused.
        assertFailsWith<IllegalArgumentException> { store.claimResume(draft, body()) }
    }
}

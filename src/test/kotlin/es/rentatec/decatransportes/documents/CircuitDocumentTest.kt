/*
 * Checks that a circuit's confirmation attempt is written to a journal before it is sent and stays
 * there until the server gives an answer. A parsed preview feeds PendingCircuitDocument.create.
 * The journal's submit, pendingFor and save are then driven in order against a temporary
 * directory, under one identity and one circuit.
 */
package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.api.CircuitDocumentAcknowledgement
import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.PendingCircuitDocument
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject

class CircuitDocumentTest {
    /**
     * Builds a preview with two journeys on consecutive days, a third day listed without service,
     * no blockers and can_confirm set. The 7 and 55 passed to parse match the company_id and
     * circuit_id in the JSON.
     */
    private fun preview(): CircuitDocumentPreview {
        val journeys = JSONArray(listOf("2026-12-20", "2026-12-21").mapIndexed { i, day ->
            JSONObject().put("id", 100 + i).put("trip_group_id", 55).put("mobile_revision", "r$i").put("date", day)
                .put("deca_document_id", 0).put("deca_needs_update", false)
        })
        val json = JSONObject().put("ok", true).put("contract", "circuit-deca-v1").put("company_id", 7).put("circuit_id", 55)
            .put("revision", "c".repeat(64)).put("snapshot_hash", "d".repeat(64)).put("period_start", "2026-12-20")
            .put("period_end", "2026-12-22").put("needs_rectification", false).put("can_confirm", true)
            .put("current_document", JSONObject.NULL).put("journeys", journeys).put("no_service_dates", JSONArray(listOf("2026-12-22")))
            .put("legacy_document_ids", JSONArray()).put("blockers", JSONArray())
        return CircuitDocumentPreview.parse(json, 7, 55)
    }

    // The circuit's one DeCA is journaled before sending; a lost answer keeps the same request
    // for the retry, and a refusal the server states ends it.
    @Test
    fun confirmationIsJournaledUntilAnswered() {
        // A new temporary directory for each run, so no entry left by an earlier run can be found.
        val journal = CircuitDocumentJournal(Files.createTempDirectory("circuit-journal"))
        val identity = Triple(7L, 3L, "token")
        val attempt = PendingCircuitDocument.create(preview())
        assertEquals("confirm", attempt.body().getString("action"))
        // A lost answer: the IOException reaches the caller, but the journal entry stays for the
        // retry.
        assertFailsWith<IOException> { journal.submit(3, attempt) { throw IOException("sin conexión") } }
        val resumed = journal.pendingFor(identity, 55)!!
        assertEquals(attempt.body().getString("request_id"), resumed.body().getString("request_id"))
        // While an attempt for circuit 55 is still pending, saving a second, newly created attempt
        // for it is rejected.
        assertFailsWith<IllegalArgumentException> { journal.save(3, PendingCircuitDocument.create(preview())) }
        // structuredRejection marks the refusal as one the server stated, which is what lets
        // submit drop the entry.
        val refused = DecaApiException("circuit_changed", "El circuito cambió.", 409, structuredRejection = true)
        assertFailsWith<DecaApiException> { journal.submit(3, resumed) { throw refused } }
        assertNull(journal.pendingFor(identity, 55))
        // A different identity finds no entry for the same circuit.
        assertNull(journal.pendingFor(Triple(7L, 4L, "other"), 55))
    }
}

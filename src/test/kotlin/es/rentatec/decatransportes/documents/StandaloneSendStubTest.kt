/*
 * Runs the full standalone send cycle against StubServer through
 * standaloneCircuitLauncherSendResult, with real stores in a temporary directory. An attempt built
 * from a frozen body goes through the journal. A definitive refusal ends up in the rejected store
 * and an acceptance in the accepted store, and in both cases nothing is left pending in the
 * journal. The test then reads the accepted sheet back, edits its snapshot and sends a new version
 * along the same path.
 */
package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.ui.standaloneCircuitLauncherSendResult
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import es.rentatec.decatransportes.util.parseStandaloneRevisionDetail
import es.rentatec.decatransportes.util.prepareStandaloneRevision
import java.nio.file.Files
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class StandaloneSendStubTest {
    // A standalone circuit sent through its journal; the server's definitive refusal becomes a
    // rejected draft, a correction refused again replaces it, the corrected draft is sent again and its
    // accepted receipt kept; then a new version of the sheet is published.
    @Test
    fun refusedSendingIsRecoveredAndAccepted() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Circuitos Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "circ${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        val token = session.token!!
        StubServer.markPaid("deca", company.companyId)
        val accountId = session.account.id
        val dir = Files.createTempDirectory("standalone")
        val accepted = StandaloneCircuitAcceptedStore(dir.resolve("accepted"))
        val rejected = StandaloneRejectedDraftStore(dir.resolve("rejected"))
        val journal = StandaloneCircuitJournal(dir.resolve("pending"), accepted, rejected)
        // Only the plate varies: the server refuses "??" as invalid_plate and accepts "1234-ABC".
        // Each call also draws a new request id.
        fun body(plate: String) = JSONObject().put("action", "create").put("company_id", company.companyId)
            .put("request_id", UUID.randomUUID().toString()).put("client_platform", "windows").put("app_version", 222)
            .put("circuit_name", "Ruta de invierno").put("period_start", "2026-12-20").put("period_end", "2026-12-21")
            .put("operation_scope", "mainland_balearics").put("journeys", JSONArray().put(JSONObject().put("date", "2026-12-20")
                .put("contractor_name", "Colegio Norte").put("contractor_tax_id", "B12345678").put("origin", "Arucas")
                .put("destination", "Teror").put("service_type", "discrecional").put("detail", "").put("stops", "")
                .put("vehicle_plate", plate).put("driver_membership_id", company.membershipId).put("secondary_driver_membership_id", 0)))
            .toString()
        // The two Ref holders start empty on every send, so only what the stores save carries over
        // from one send to the next.
        suspend fun send(attempt: StandaloneCircuitAttempt) = standaloneCircuitLauncherSendResult(
            Ref.ObjectRef<StandaloneRejectedDraft?>(), rejected, accountId, company, journal, attempt, api, token, Ref.ObjectRef<String?>())
        val first = StandaloneCircuitAttempt.fromFrozen(accountId, company.companyId, company.membershipId, body("??"))
        assertEquals("invalid_plate", send(first).getString("code"))
        // After a definitive refusal nothing is left pending, and the attempt survives only as a
        // rejected draft.
        assertNull(journal.load(accountId, company.companyId, company.membershipId))
        val refused = rejected.listOpen(accountId, company.companyId, company.membershipId).single().second
        // A correction refused again takes the place of the draft it came from.
        assertEquals("invalid_plate", send(rejected.claimResume(refused, body("??"))).getString("code"))
        val draft = rejected.listOpen(accountId, company.companyId, company.membershipId).single().second
        // The draft that replaced the old one carries the new attempt's request id.
        assertNotEquals(refused.attempt.requestId, draft.attempt.requestId)
        val corrected = rejected.claimResume(draft, body("1234-ABC"))
        val result = send(corrected)
        assertTrue(result.getBoolean("ok"))
        // The accepted sending closes the draft.
        assertTrue(rejected.listOpen(accountId, company.companyId, company.membershipId).isEmpty())
        // The accepted receipt is listed as unseen and holds the server's response, including the
        // issued document.
        val receipt = accepted.listUnseen(accountId, company.companyId, company.membershipId).single().second
        val sheet = receipt.response.getJSONObject("document").getLong("id")
        // A new version of the accepted sheet, from the snapshot in force.
        val snapshot = parseStandaloneRevisionDetail(api.standaloneCircuitDetail(token, company.companyId, sheet), company.companyId, sheet)
        val edited = snapshot.form.copy(journeys = snapshot.form.journeys.map { it.copy(destination = "Gáldar") })
        val revision = StandaloneCircuitAttempt.fromFrozen(accountId, company.companyId, company.membershipId,
            prepareStandaloneRevision(snapshot, edited, "Cambio de destino", 222), snapshot.documentVersion + 1)
        val revised = send(revision).getJSONObject("document")
        // The published version is 2, and it replaces the accepted sheet.
        assertEquals(2 to sheet, revised.getInt("version") to revised.getLong("replaces_document_id"))
    }
}

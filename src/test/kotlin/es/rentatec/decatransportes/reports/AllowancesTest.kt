/*
 * Tests the allowances screen's own functions end to end against StubServer. Those functions are
 * allowancesCompanyUpdate, allowancesCompanyScreenLoadCurrent and openHistory. The inner Screen
 * class keeps the same state holders as the screen and wraps two calls. send posts one JSON action
 * and lets the update function set error, notice, pending and snapshot. load reloads the snapshot
 * for the current month, driver filter and page offset. A pending concept send is journalled both
 * in the pending holder and under the concept_<company> key of a per-company Preferences node,
 * which each test removes at its end.
 */
package es.rentatec.decatransportes.reports

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.ui.AllowanceEntry
import es.rentatec.decatransportes.ui.AllowanceHistoryItem
import es.rentatec.decatransportes.ui.AllowanceSnapshot
import es.rentatec.decatransportes.ui.allowanceSnapshot
import es.rentatec.decatransportes.ui.allowancesCompanyScreenLoadCurrent
import es.rentatec.decatransportes.ui.allowancesCompanyUpdate
import es.rentatec.decatransportes.ui.openHistory
import es.rentatec.decatransportes.ui.parseAllowanceMoney
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.time.YearMonth
import java.util.prefs.Preferences
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// Against the stand-in server, through the allowances screen's own load, update and
// history functions.
class AllowancesTest {
    /**
     * Every test starts with StubServer running.
     */
    @BeforeTest
    fun startStubs() = StubServer.start()

    private val api = DecaApiClient()
    /**
     * month is the current month, so services are dated on its first day and the screen loads that
     * same month.
     */
    private val month = YearMonth.now()
    private fun email(tag: String) = "$tag${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
    private fun register(tag: String, mail: String) =
        api.registerCompany("Persona $tag", "Empresa $tag", "B" + Random.nextInt(10_000_000, 99_999_999), mail, "clave-segura")

    /** The screen's state holders, as AllowancesCompanyScreen keeps them. */
    private inner class Screen(val token: String, val companyId: Long, node: String) {
        val busy = mutableStateOf(false); val error = mutableStateOf(""); val notice = mutableStateOf("")
        // Each company gets its own Preferences node, so the two tests never share a journal.
        val store: Preferences = Preferences.userRoot().node(node)
        val pending = mutableStateOf(""); val month = mutableStateOf(this@AllowancesTest.month)
        val driver = mutableStateOf<Long?>(null); val offset = mutableIntStateOf(0)
        val snapshot = mutableStateOf<AllowanceSnapshot?>(null); val loadedMonth = mutableStateOf<YearMonth?>(null)
        val loadedDriver = mutableStateOf<Long?>(null); val loadedOffset = mutableIntStateOf(-1)
        fun send(payload: JSONObject) = runBlocking {
            allowancesCompanyUpdate(this, busy, store, "concept_$companyId", error, notice, pending, api, token, companyId,
                month, driver, offset, snapshot, loadedMonth, loadedDriver, loadedOffset, payload, "ok")
        }
        fun load() = runBlocking {
            allowancesCompanyScreenLoadCurrent(month, driver, offset, api, token, companyId, snapshot, loadedMonth, loadedDriver, loadedOffset)
            // load returns the snapshot it just filled; a null here fails the test.
            snapshot.value!!
        }
    }

    /**
     * Each call draws a new client_request_id, so two concept(...) calls count as separate
     * requests. Resending the same JSON text repeats its id.
     */
    private fun concept(name: String, cents: Int, unit: String = "day") = JSONObject().put("action", "save_concept").put("name", name)
        .put("unit", unit).put("price_cents", cents).put("active", true).put("client_request_id", "pc-" + Random.nextLong())

    // Two drivers ask for allowances on their services; the company approves one, rejects the
    // other with a reason, rectifies the approval against its revision and reads its history; the
    // approved amount reaches the reports' allowance costs.
    @Test
    fun reviewRejectRectifyAndHistory() {
        val session = register("Ana", email("allow"))
        val token = session.token!!
        val companyId = session.companies.single().companyId
        StubServer.markPaid("deca", companyId)
        val screen = Screen(token, companyId, "es/rentatec/deca/allowances-test-$companyId")
        screen.send(JSONObject().put("action", "set_enabled").put("enabled", true))
        screen.send(concept("Almuerzo", 1250))
        val conceptId = screen.load().concepts.single().id
        // Each driver registers an own account with the e-mail the company then uses to add them,
        // and logs in with it. The result pairs that driver's token with their membership id in
        // the company.
        val drivers = listOf("Luis", "Marta").map { name ->
            val mail = email(name.lowercase())
            register(name, mail)
            api.addDriver(token, companyId, name, "${Random.nextInt(10_000_000, 99_999_999)}Z", mail)
            api.login(mail, "clave-segura").token!! to api.drivers(token, companyId).single { it.driverName == name }.membershipId
        }
        var data = api.desktopOps(token, companyId)
        // Ids start at data.nextId() and add the index, so the two services get consecutive unused
        // ids.
        val services = drivers.mapIndexed { i, (_, membership) ->
            PassengerService(id = data.nextId() + i, reference = "SV-$i", date = month.atDay(1).toString(), origin = "Arucas",
                destination = "Teror", driverMembershipId = membership)
        }
        data = PassengerOpsStore.upsertServices(companyId, data, services)
        api.saveDesktopOps(token, companyId, data)
        // Each driver requests 2 units of the concept on their own service, using their own token.
        drivers.zip(services).forEach { (driver, service) ->
            api.updateAllowances(driver.first, companyId, JSONObject().put("action", "request").put("service_id", service.id)
                .put("concept_id", conceptId).put("quantity", 2))
        }
        val (first, second) = screen.load().entries
        assertEquals(listOf("pending", "pending"), listOf(first.status, second.status))
        // 2 units at 1250 cents give 2500 cents.
        assertEquals(2500L, first.total)

        // expected_status "pending" ties each review to the status the entry had when it was read.
        fun review(entry: AllowanceEntry, decision: String, reason: String) = screen.send(JSONObject().put("action", "review")
            .put("id", entry.id).put("decision", decision).put("reason", reason).put("expected_status", "pending"))
        review(first, "approved", "")
        review(second, "rejected", "")
        // A rejection without a reason is refused, and the entry stays pending until the next
        // call.
        assertTrue(screen.error.value.startsWith("Indica el motivo del rechazo."))
        review(second, "rejected", "Sin pernocta")
        val reviewed = screen.load().entries
        assertEquals(listOf("approved", "rejected"), reviewed.map { it.status })
        // Only the approved entry reaches the costs: a single service at 2500 cents.
        assertEquals(2500L, api.allowanceCosts(token, companyId).services.values.single().cents)

        fun correct(entry: AllowanceEntry, revision: String) = screen.send(JSONObject().put("action", "correct").put("id", entry.id)
            .put("expected_revision", revision).put("status", "rejected").put("reason", "Servicio anulado")
            .put("client_request_id", "pc-" + Random.nextLong()))
        // first.revision was read before the review, so it is stale. The update reports the change
        // and clears snapshot, which makes the screen reload before any further edit.
        correct(reviewed[0], first.revision)
        assertTrue(screen.error.value.startsWith("El registro ha cambiado"))
        assertNull(screen.snapshot.value)
        correct(reviewed[0], reviewed[0].revision)
        val rectified = screen.load().entries[0]
        // The rectification turns the approval into a rejection and counts as one correction.
        assertEquals("rejected" to 1, rectified.status to rectified.correctionCount)
        // Once the only approved entry is rejected, no allowance cost remains.
        assertTrue(api.allowanceCosts(token, companyId).services.isEmpty())

        val history = mutableStateOf<List<AllowanceHistoryItem>>(emptyList())
        val historyFor = mutableStateOf<AllowanceEntry?>(null)
        runBlocking { openHistory(this, screen.busy, screen.error, api, token, companyId, screen.month, history, historyFor, rectified) }
        // The history holds one step per change: the review, then the rectification.
        assertEquals(listOf("pending" to "approved", "approved" to "rejected"), history.value.map { it.previousStatus to it.status })
        assertEquals(rectified, historyFor.value)

        // The per-driver services tab pages the driver's services of the month.
        screen.driver.value = drivers[0].second
        assertEquals(listOf("SV-0"), screen.load().services.map { it.reference })
        screen.store.removeNode()
    }

    // Enabling, the price rule, and a new concept journalled before it is sent: an interrupted
    // send is resent with the same payload and saved once; another new concept waits for it.
    @Test
    fun conceptsAndPendingResend() {
        val session = register("Eva", email("conf"))
        val companyId = session.companies.single().companyId
        StubServer.markPaid("deca", companyId)
        val screen = Screen(session.token!!, companyId, "es/rentatec/deca/allowances-test-$companyId")
        assertEquals(false, screen.load().enabled)
        screen.send(JSONObject().put("action", "set_enabled").put("enabled", true))
        // The money parser takes a comma decimal: "12,5" becomes 1250 cents. "1,234", with three
        // decimals, is refused with null.
        assertEquals(1250L, parseAllowanceMoney("12,5"))
        assertNull(parseAllowanceMoney("1,234"))

        val dinner = concept("Cena", 1800)
        screen.send(dinner)
        assertEquals("", screen.pending.value)
        // After a successful send, the journal is empty both in the holder and in the store.
        assertEquals("", screen.store.get("concept_$companyId", ""))
        // As if the reply to the next send was lost after the journal was written.
        val night = concept("Nocturnidad", 950, "hour")
        screen.store.put("concept_$companyId", night.toString())
        screen.pending.value = night.toString()
        screen.send(concept("Pernocta", 3000))
        // A new concept is refused while another send is journalled.
        assertEquals("Primero resuelve el envío pendiente. Actualiza antes de volver a intentarlo.", screen.error.value)
        // The first resend succeeds and clears pending. The second then falls back to the same
        // night payload, with the same client_request_id, so the server must answer it without a
        // second save.
        repeat(2) { screen.send(JSONObject(screen.pending.value.ifEmpty { night.toString() })) }
        assertEquals("", screen.pending.value)
        val concepts = screen.load().concepts
        // Pernocta was never saved because it was refused, and Nocturnidad appears once despite
        // two sends.
        assertEquals(listOf("Cena" to "day", "Nocturnidad" to "hour"), concepts.map { it.name to it.unit })
        assertEquals(listOf(1800L, 950L), concepts.map { it.cents })
        screen.store.removeNode()
        // A payload with role "driver" is not accepted as the company's snapshot.
        assertFailsWith<IllegalArgumentException> { allowanceSnapshot(JSONObject().put("role", "driver")) }
    }
}

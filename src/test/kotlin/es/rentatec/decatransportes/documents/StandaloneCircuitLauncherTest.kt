/*
 * Drives StandaloneCircuitLauncher in a Compose UI test against StubServer by typing into labelled
 * fields and clicking its buttons. The accepted, rejected and pending stores share one temporary
 * directory and are handed both to the launcher and to the assertions, so the test can check what
 * the launcher saved. Issuance is seen through the launcher's callback, which stores the document
 * in issued, and the tests wait on that field. One test refuses an incomplete day; the other
 * recovers a refused new version and checks that every day survives.
 */
package es.rentatec.decatransportes.documents

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.ui.StandaloneCircuitLauncher
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import es.rentatec.decatransportes.util.StandaloneCircuitJournal
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class StandaloneCircuitLauncherTest {
    private val api = DecaApiClient()
    /**
     * A new temporary directory for each test instance keeps one test's drafts and journal out of
     * another.
     */
    private val dir = Files.createTempDirectory("standalone-launcher")
    private val accepted = StandaloneCircuitAcceptedStore(dir.resolve("accepted"))
    private val rejected = StandaloneRejectedDraftStore(dir.resolve("rejected"))
    /**
     * The journal is given the accepted and rejected stores so that a settled sending can be moved
     * into one of them.
     */
    private val journal = StandaloneCircuitJournal(dir.resolve("pending"), accepted, rejected)
    /**
     * This is set by the launcher's issue callback and stays null until a sheet is issued.
     */
    private var issued: DecaDocument? = null

    /** A new company on the stand-in, paid. */
    private fun session(): SessionPayload {
        StubServer.start()
        // The random CIF and e-mail avoid clashes with companies registered earlier on the same
        // server.
        return api.registerCompany("Ana Pérez", "Circuitos Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "circ${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura").also { StubServer.markPaid("deca", it.companies.single().companyId) }
    }

    /**
     * A reviseDocumentId of 0 opens the launcher for a new circuit, while a sheet id opens it for
     * a new version of that sheet.
     */
    private fun ComposeUiTest.launcher(session: SessionPayload, drivers: List<DriverAccess>, reviseDocumentId: Long = 0L) {
        setContent {
            StandaloneCircuitLauncher(api, session.token!!, session.account.id, session.companies.single(), drivers, { doc, _ -> issued = doc },
                reviseDocumentId, acceptedStore = accepted, rejectedStore = rejected, journal = journal)
        }
    }

    /**
     * Polls for up to 30 seconds until some node shows the text, because sending to the server
     * does not finish at once.
     */
    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * index picks among fields that share a label, such as each day's Origen and Destino.
     */
    private fun ComposeUiTest.type(label: String, text: String, index: Int = 0) {
        // The field is cleared first so the typed text replaces what is there instead of being
        // appended.
        onAllNodesWithText(label)[index].performScrollTo().performTextClearance()
        onAllNodesWithText(label)[index].performTextInput(text)
    }

    // A circuit whose second day has no destination is not issued (the checks of its new versions and
    // corrections); once the day is complete the sheet is issued.
    @Test
    fun aDayWithoutDestinationIsNotIssued() = runComposeUiTest {
        val session = session()
        val company = session.companies.single()
        launcher(session, listOf(DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", "ana@example.com", true, true)))
        await("Emitir la hoja del circuito")
        listOf("Nombre del circuito" to "Ruta de invierno", "Primer día" to "2026-12-20", "Último día" to "2026-12-21",
            "Contratante" to "Colegio Norte", "CIF/NIF del contratante" to "B12345678", "Matrícula de todos los días" to "1234ABC").forEach { (label, text) -> type(label, text) }
        onNodeWithText("Conductor").performClick()
        onNodeWithText("Ana Pérez").performClick()
        onNodeWithText("Preparar las jornadas").performClick()
        // Day 1 gets an origin and a destination, but day 2 gets only its origin (index 1), so its
        // destination stays empty.
        type("Origen", "Arucas"); type("Destino", "Teror"); type("Origen", "Teror", 1)
        onNodeWithText("Emitir la hoja del circuito").performScrollTo().performClick()
        // The form stops with the message for route 2 instead of sending.
        await("Completa los datos del recorrido 2.")
        // Nothing was journalled or stored as rejected, which shows the check happened before any
        // sending.
        assertNull(journal.load(session.account.id, company.companyId, company.membershipId))
        assertTrue(rejected.listOpen(session.account.id, company.companyId, company.membershipId).isEmpty())

        // Filling day 2's destination completes the circuit, and the same button now issues it.
        type("Destino", "Moya", 1)
        onNodeWithText("Emitir la hoja del circuito").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { issued != null }
    }

    // A new version edits each day on its own; refused, it is corrected from its draft as the rectification it
    // is, and every day keeps its contractor, type, description and drivers.
    @Test
    fun aRefusedNewVersionIsCorrectedDayByDay() = runComposeUiTest {
        val payload = session()
        val company = payload.companies.single()
        val token = payload.token!!
        val luis = api.addDriver(token, company.companyId, "Luis Gil", "11111111H", "luis${company.companyId}@example.com").driver!!
        val ana = DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", "ana@example.com", true, true)
        // Builds one day of the circuit body. Only the date, contractor, type, detail and driver
        // differ between days.
        fun day(date: String, contractor: String, type: String, detail: String, driver: Long) = JSONObject().put("date", date)
            .put("contractor_name", contractor).put("contractor_tax_id", "B12345678").put("origin", "Arucas").put("destination", "Teror")
            .put("service_type", type).put("detail", detail).put("stops", "").put("vehicle_plate", "1234ABC")
            .put("driver_membership_id", driver).put("secondary_driver_membership_id", 0)
        // The original sheet is issued straight through the API, so the launcher starts from a
        // two-day sheet whose days differ in contractor, type, detail and driver.
        val sheet = api.submitStandaloneCircuit(token, JSONObject().put("action", "create").put("company_id", company.companyId)
            .put("request_id", UUID.randomUUID().toString()).put("client_platform", "windows").put("app_version", 222)
            .put("circuit_name", "Ruta de invierno").put("period_start", "2026-12-20").put("period_end", "2026-12-21")
            .put("operation_scope", "mainland_balearics").put("journeys", JSONArray()
                .put(day("2026-12-20", "Colegio Norte", "discrecional", "", ana.membershipId))
                .put(day("2026-12-21", "Hotel Sur", "turistico", "Excursión", luis.membershipId))))
            .getJSONObject("document").getLong("id")
        // Passing the sheet id opens the launcher for a new version of that sheet.
        launcher(payload, listOf(ana, luis), sheet)
        await("Rectificar circuito DeCa")
        // Only day 2's destination is changed, to Gáldar.
        type("Destino *", "Gáldar", 1)
        // "??" is an invalid plate, so the server refuses the new version and the launcher offers
        // recovery.
        type("Matrícula *", "??")
        type("Motivo de rectificación *", "Cambio de destino")
        onNodeWithText("Publicar la nueva versión").performClick()
        onNodeWithText("Crear versión").performClick()
        // "Recuperar y corregir" appears once the refusal has been stored as a draft.
        await("Recuperar y corregir")
        onNodeWithText("Recuperar y corregir").performClick()
        // The recovered draft reopens as a rectification of the same sheet, not as a new circuit.
        await("Rectificación del documento #$sheet")
        // Only the plate is restored to a valid value, so the Gáldar typed earlier must survive
        // the recovery.
        type("Vehículo matrícula *", "1234ABC")
        onNodeWithText("Revisar cambios").performClick()
        onNodeWithText("Aplicar cambios").performClick()
        waitUntil(timeoutMillis = 30_000) { issued != null }

        val version = issued!!.id
        // The issued document is the new version that replaces the original sheet.
        assertEquals(sheet, issued!!.replacesDocumentId)
        val days = api.standaloneCircuitDetail(token, company.companyId, version).getJSONObject("snapshot").getJSONArray("journeys")
        // Each day is flattened to contractor|type|detail|driver|destination|plate. Day 1 keeps
        // Teror, and day 2 keeps Hotel Sur, turistico, Excursión and Luis with the edited Gáldar;
        // both carry 1234ABC.
        assertEquals(listOf("Colegio Norte|discrecional||${ana.membershipId}|Teror|1234ABC", "Hotel Sur|turistico|Excursión|${luis.membershipId}|Gáldar|1234ABC"),
            (0 until days.length()).map { days.getJSONObject(it) }.map {
                listOf("contractor_name", "service_type", "detail", "driver_membership_id", "destination", "vehicle_plate").joinToString("|") { k -> it.get(k).toString() }
            })
        // Once the new version is accepted, the rejected draft is closed and no longer listed.
        assertTrue(rejected.listOpen(payload.account.id, company.companyId, company.membershipId).isEmpty())
    }
}

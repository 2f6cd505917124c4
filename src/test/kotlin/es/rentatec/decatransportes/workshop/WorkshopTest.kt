/*
 * Tests the workshop and vehicle-task features. The first test checks WorkshopEngine as a pure
 * calculation on a fixed day. The others run against StubServer through DecaApiClient, each
 * starting from a new company that paidCompany registers and marks paid for deca. Writes go
 * through saveWorkshop, either directly (as in savePart) or wrapped in WorkshopRequestJournal. The
 * two screen tests render WorkshopInventoryScreen with user.home moved to a fresh temporary
 * directory and drive it by its labels. The last test creates a task and finishes it through
 * planningMutation, with VehicleTaskPlanning building the finish request.
 */
package es.rentatec.decatransportes.workshop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import es.rentatec.decatransportes.util.WorkshopEngine
import es.rentatec.decatransportes.util.WorkshopFilter
import es.rentatec.decatransportes.ui.WorkshopInventoryScreen
import es.rentatec.decatransportes.ui.WorkshopSection
import es.rentatec.decatransportes.util.WorkshopRequestJournal
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDate
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class WorkshopTest {
    /**
     * Random digits in the email and tax number give every call a company of its own, so repeated
     * runs don't collide on the server. The registration's session is returned as it is, and its
     * token is used directly with no login.
     */
    private fun paidCompany(api: DecaApiClient): SessionPayload {
        StubServer.start()
        val session = api.registerCompany("Ana Pérez", "Autocares Taller", "b" + Random.nextInt(10_000_000, 99_999_999),
            "taller${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        StubServer.markPaid("deca", session.companies.single().companyId)
        return session
    }

    /**
     * Writes a part straight through saveWorkshop, with no journal, using the same id 0 and
     * revision 0 as the journal test's new part. It returns the server's resultId, which callers
     * use as part_id in move_stock.
     */
    private fun savePart(api: DecaApiClient, session: SessionPayload, sku: String, name: String, unitCost: String): Long {
        val companyId = session.companies.single().companyId
        return api.saveWorkshop(session.token!!, companyId, WorkshopPendingRequest(companyId, "save_part", JSONObject().put("part",
            JSONObject().put("id", 0).put("revision", 0).put("sku", sku).put("name", name).put("location", "")
                .put("minimum_stock", 0).put("unit_cost", unitCost).put("active", true)))).resultId
    }

    // Each coach gets its notices by date, km and status; the most urgent comes first.
    @Test
    fun coachNoticesFollowDatesKmAndStatus() {
        // A fixed day keeps the date notices stable. The bus's ITV falls on that same day («Vence
        // hoy»), and its insurance falls 45 days later (21 days left in March plus 24), which
        // gives «Próximo».
        val today = LocalDate.of(2026, 3, 10)
        // The bus has no tachograph date, so it gets «Fecha pendiente de registrar». It has 49 200
        // km against maintenance due at 50 000, which leaves the «Faltan 800 km» notice.
        val bus = PassengerVehicle(1, "Bus 1", "1111 AAA", itvExpiry = "2026-03-10", insuranceExpiry = "2026-04-24",
            mileageKm = 49_200, nextMaintenanceKm = 50_000)
        // The taxi's dates are all months away. It also has no tachograph date, yet unlike the bus
        // it gets no tachograph notice, so its row ends with none at all.
        val taxi = PassengerVehicle(2, "Taxi", "2222 BBB", itvExpiry = "2027-01-01", insuranceExpiry = "2027-01-01",
            nextMaintenanceDate = "2027-01-01", vehicleType = "taxi")
        // A copy of the taxi, retyped as a bus and given a far tachograph date so that no date
        // notice applies. Its WORKSHOP status alone gives it the «En taller» notice.
        val parked = taxi.copy(id = 3, plate = "3333 CCC", vehicleType = "bus", tachographExpiry = "2027-01-01",
            status = VehicleOpsStatus.WORKSHOP)
        val rows = WorkshopEngine.inspect(PassengerOpsData(vehicles = listOf(bus, taxi, parked)), today)
        // The order 3, 1, 2 puts the coach in the workshop ahead of the bus's dated notices, and
        // the coach with no notices last.
        assertEquals(listOf(3L, 1L, 2L), rows.map { it.vehicle.id })
        assertEquals(listOf("En taller"), rows[0].notices.map { it.label })
        assertEquals(listOf("ITV · Vence hoy · 2026-03-10", "Seguro · Próximo · 2026-04-24",
            "Tacógrafo · Fecha pendiente de registrar", "Mantenimiento por km · Faltan 800 km · a los 50000 km"),
            rows[1].notices.map { it.label + " · " + it.detail })
        assertTrue(rows[2].notices.isEmpty())
        // CLEAR keeps only rows without notices, here the taxi. The lower-case search «tacógrafo»
        // finds the bus through its «Tacógrafo» notice label.
        assertEquals(listOf(2L), WorkshopEngine.filter(rows, WorkshopFilter.CLEAR).map { it.vehicle.id })
        assertEquals(listOf(1L), WorkshopEngine.filter(rows, WorkshopFilter.ALL, "tacógrafo").map { it.vehicle.id })
    }

    // A write whose reply is lost stays journaled and is resent with the same key, once applied.
    @Test
    fun journaledWriteIsResentWithTheSameKey() {
        val api = DecaApiClient()
        val session = paidCompany(api)
        val companyId = session.companies.single().companyId
        // A fresh directory means no pending write left by another run is loaded back.
        val journal = WorkshopRequestJournal(Files.createTempDirectory("workshop-pending"))
        val part = JSONObject().put("part", JSONObject().put("id", 0).put("revision", 0).put("sku", "FIL-1")
            .put("name", "Filtro de aceite").put("location", "A1").put("minimum_stock", 2).put("unit_cost", "12.50").put("active", true))
        val pending = WorkshopPendingRequest(companyId, "save_part", part)
        // The lambda really sends the request and only then throws, so the server applies the part
        // while the caller sees the reply as lost. submit lets the IOException through and keeps
        // the request journaled.
        assertFailsWith<IOException> {
            journal.submit(session.account.id, pending) { api.saveWorkshop(session.token!!, companyId, it); throw IOException("reply lost") }
        }
        // The same key on the loaded request shows it is the same write, not a new one.
        val resent = journal.load(session.account.id, companyId)!!
        assertEquals(pending.key, resent.key)
        // Resent with its original key, the write is answered as a duplicate, and its success
        // clears the journal entry, so the next load gives null.
        val ack = journal.submit(session.account.id, resent) { api.saveWorkshop(session.token!!, companyId, it) }
        assertTrue(ack.duplicate)
        assertNull(journal.load(session.account.id, companyId))
        // ack.resultId is the part made by the first send, so the stock entry goes to that part.
        val stockIn = WorkshopPendingRequest(companyId, "move_stock", JSONObject().put("part_id", ack.resultId).put("delta", 5)
            .put("order_id", 0).put("reason", "Compra"))
        journal.submit(session.account.id, stockIn) { api.saveWorkshop(session.token!!, companyId, it) }
        // A single part with 5 units and a single +5 movement under the «filtro» search show that
        // the lost reply and the resend made one part, not two.
        val snapshot = api.workshop(session.token!!, companyId, "filtro")
        assertEquals(listOf(5), snapshot.parts.map { it.stockQuantity })
        assertEquals(listOf(5), snapshot.movements.map { it.delta })
    }

    // Booking stock out from the inventory screen takes units away.
    @Test
    fun stockOutFromTheScreenLowersTheStock() = runComposeUiTest {
        val api = DecaApiClient()
        val session = paidCompany(api)
        val companyId = session.companies.single().companyId
        // Anything the screen keeps under the home directory starts empty here.
        System.setProperty("user.home", Files.createTempDirectory("workshop-home").toString())
        val part = savePart(api, session, "ZAP-2", "Zapata", "30.00")
        // Five units go in directly, so the screen opens with stock 5.
        api.saveWorkshop(session.token!!, companyId, WorkshopPendingRequest(companyId, "move_stock", JSONObject().put("part_id", part)
            .put("delta", 5).put("order_id", 0).put("reason", "Compra")))
        setContent { WorkshopInventoryScreen(api, session.token!!, session.account.id, companyId, emptyList(), WorkshopSection.PARTS) {} }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Entrada / salida")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Entrada / salida").performClick()
        // The second selectable option is picked. With quantity 2 the stock goes from 5 to 3, so
        // this is the option that takes units out.
        onAllNodes(isSelectable())[1].performClick()
        onNodeWithText("Cantidad").performTextReplacement("2")
        onNodeWithText("Motivo operativo").performTextInput("Avería")
        onNodeWithText("Registrar movimiento").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Stock 3", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    // A stock entry whose send fails stays pending; after the reload, the dialog's retry resends that same entry.
    @Test
    fun failedStockEntryIsRetriedFromTheDialog() = runComposeUiTest {
        val api = DecaApiClient()
        val session = paidCompany(api)
        val companyId = session.companies.single().companyId
        System.setProperty("user.home", Files.createTempDirectory("workshop-home").toString())
        savePart(api, session, "BUJ-3", "Bujía", "4.00")
        setContent { WorkshopInventoryScreen(api, session.token!!, session.account.id, companyId, emptyList(), WorkshopSection.PARTS) {} }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Entrada / salida")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Entrada / salida").performClick()
        onNodeWithText("Cantidad").performTextReplacement("2")
        onNodeWithText("Motivo operativo").performTextInput("Compra")
        // The click below must find a complete form, or the button would not send anything.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Registrar movimiento") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The server cannot be reached while the entry is sent.
        val direct = ProxySelector.getDefault()
        // ServerSocket(0) takes a free loopback port and closes it at once, so requests routed
        // through the default selector go to a proxy that refuses them.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(InetAddress.getLoopbackAddress(), ServerSocket(0).use { it.localPort })))
        try {
            onNodeWithText("Registrar movimiento").performClick()
            // «Recargar» shows that the failed send was noticed and the entry kept.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Recargar")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Restored in finally, so a timed-out wait still leaves the server reachable for the
            // steps and tests after it.
            ProxySelector.setDefault(direct)
        }
        onNodeWithText("Recargar").performClick()
        // The reload now reaches the server, and the wait ends once «Recargar» has gone.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Recargar")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Reintentar envío").performClick()
        // The part was saved with no stock, so «Stock 2» rather than 4 means the retried entry was
        // applied exactly once.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Stock 2", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    // A task assigned from the office is finished from the office through planningMutation.
    @Test
    fun vehicleTaskIsFinishedFromTheOffice() = runBlocking {
        val api = DecaApiClient()
        val session = paidCompany(api)
        val company = session.companies.single()
        // A random request_key makes every run's create a new task. The created record is read
        // back for its id.
        val created = api.planningMutation(session.token!!, company.companyId, "vehicle_tasks.php", JSONObject()
            .put("action", "create").put("company_id", company.companyId).put("request_key", "create-" + Random.nextLong(1, Long.MAX_VALUE))
            .put("record", JSONObject().put("task_kind", "itv").put("date", "2026-03-10").put("start_time", "09:00")
                .put("appointment_time", "10:00").put("origin", "Base").put("destination", "ITV Norte")
                .put("driver_membership_id", company.membershipId).put("vehicle_plate", "1111 aaa").put("notes", "")))
            .getJSONObject("record")
        // The agenda lists the task as an open vehicle task that the office may finish.
        val data = api.desktopOps(session.token!!, company.companyId)
        // The task must appear among the agenda's services under the id the create returned.
        val task = data.services.single { it.id == created.getLong("id") }
        assertTrue(task.isOpenVehicleTask && VehicleTaskPlanning.canFinish(task))
        // The finish body is built from the loaded agenda and task with a fixed key, and
        // company_id is put on it before sending.
        val finish = VehicleTaskPlanning.actionRequest(data, task, "finish", "finish-key-0000000001")
            .put("company_id", company.companyId)
        val done = api.planningMutation(session.token!!, company.companyId, "vehicle_tasks.php", finish).getJSONObject("record")
        assertEquals("completed", done.getString("status"))
        // The same key is answered again; a new finish of the old revision is refused as stale.
        api.planningMutation(session.token!!, company.companyId, "vehicle_tasks.php", finish)
        val again = assertFailsWith<DecaApiException> {
            // The copy through toString leaves finish unchanged. Only the key differs, so the body
            // still describes the task as it was before it was completed.
            api.planningMutation(session.token!!, company.companyId, "vehicle_tasks.php", JSONObject(finish.toString()).put("request_key", "finish-key-0000000002"))
        }
        // The refusal comes back as HTTP status 409.
        assertEquals(409, again.status)
    }
}

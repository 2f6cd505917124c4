/*
 * Exercises the services screen logic against StubServer through a ServicesContext built over real
 * API calls, waiting for launched work with settle(). The first test takes one service from
 * planned to confirmed with a DeCA, then builds a two-vehicle group, then checks the reference
 * numbers that later saves take. Each step builds on the server and local snapshots left by the
 * previous step. The second test checks that deleteServices goes to the server first, and that the
 * local snapshot keeps whatever the server refused.
 */
package es.rentatec.decatransportes.services

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.ui.CreditRecoveryStatus
import es.rentatec.decatransportes.ui.ServiceVehicleDraft
import es.rentatec.decatransportes.ui.ServicesContext
import es.rentatec.decatransportes.ui.confirmMultiVehicleGroupAction
import es.rentatec.decatransportes.ui.createMultiVehicleGroup
import es.rentatec.decatransportes.ui.deleteServices
import es.rentatec.decatransportes.ui.itineraryCircuitStages
import es.rentatec.decatransportes.ui.onSaveService
import es.rentatec.decatransportes.util.ImportedCircuitItinerary
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

// Saving a service decides its DeCA: a planned one is only stored, a newly confirmed one asks,
// and «Generar DeCA ahora» creates the sheet, links it and tells the driver. A multi-vehicle
// service is checked, created as a group and confirmed vehicle by vehicle.
class ServiceSaveFlowTest {
    @Test
    fun confirmedServiceGetsItsDecaAndTheDriverIsTold() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        // A random e-mail and a lower-case tax id keep each run's registration distinct on a
        // shared server.
        val email = "flow${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val token = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura").token!!
        val companyId = api.me(token).companies.single().companyId
        StubServer.markPaid("deca", companyId)
        api.acceptLegal(token, companyId)
        val session = api.me(token)
        val company = session.companies.single()
        val data = api.desktopOps(token, companyId)
        val opsData = mutableStateOf(data)
        val lastSaved = mutableStateOf(data)
        val scope = CoroutineScope(coroutineContext)
        val ctx = ServicesContext(
            api, token, session.account.id, company, scope, opsData, lastSaved,
            mutableStateOf(listOf(DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", email, true, true))),
            mutableStateOf(false), { true }, { Triple(companyId, session.account.id, token) },
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(null),
            flush = { api.saveDesktopOps(token, companyId, opsData.value); lastSaved.value = opsData.value },
            reload = {}, openScreen = {}, openCanariasForm = {},
        )
        // Joins the scope's launched children until none is active, which also catches jobs
        // started by earlier ones.
        suspend fun settle() { while (coroutineContext.job.children.any { it.isActive }) coroutineContext.job.children.forEach { it.join() } }
        // The draft gives no status. The stored copy stays PLANNED until a sheet is generated, as
        // checked below.
        val draft = PassengerService(id = 0L, date = "2026-12-20", clientName = "Colegio Sol", origin = "Arucas",
            destination = "Teror", vehiclePlate = "1234abc", driverMembershipId = company.membershipId)
        onSaveService(ctx, draft)
        val planned = opsData.value.services.single()
        assertTrue(ctx.message.value.startsWith("Servicio guardado correctamente"))

        // Confirming without the client's tax id is refused and the editor keeps what was typed.
        onSaveService(ctx, planned.copy(status = PassengerServiceStatus.CONFIRMED))
        assertTrue(ctx.error.value && ctx.message.value.contains("NIF/CIF del cliente"))
        assertNotNull(ctx.serviceSeed.value)

        // A lower-case tax id is accepted here. This save stops at pendingConfirmation, which
        // generate() answers later.
        onSaveService(ctx, planned.copy(status = PassengerServiceStatus.CONFIRMED, clientTaxId = "b12345678"))
        // While a prepaid sheet's outcome is being recovered, nothing is saved or sent.
        ctx.creditRecoveryStatus.value = CreditRecoveryStatus.NEEDS_ATTENTION
        // generate() is refused while recovery needs attention, so the service stays PLANNED.
        ctx.pendingConfirmation.value!!.generate()
        settle()
        assertTrue(ctx.error.value && ctx.message.value.startsWith("Revisa la hoja pendiente"), ctx.message.value)
        assertEquals(PassengerServiceStatus.PLANNED, opsData.value.services.single().status)
        ctx.creditRecoveryStatus.value = CreditRecoveryStatus.READY
        // The confirmation is still pending after the refusal, so this second generate(), made
        // with READY, goes through.
        ctx.pendingConfirmation.value!!.generate()
        settle()
        val saved = opsData.value.services.single()
        assertTrue(saved.decaDocumentId > 0L && saved.status == PassengerServiceStatus.CONFIRMED, ctx.message.value)
        assertTrue(ctx.message.value.contains("Aviso enviado al conductor"), ctx.message.value)
        // The server's copy carries the same document id, so the link was flushed and not kept
        // only locally.
        assertEquals(saved.decaDocumentId, api.desktopOps(token, companyId).services.single().decaDocumentId)

        // Two vehicles on one route become a group; the group's confirmation gives each its DeCA.
        val luis = api.addDriver(token, companyId, "Luis Gil", "11111111H", "luis$email").driver!!
        // The group's second unit needs the new driver in ctx.drivers, next to the first one.
        ctx.drivers.value = ctx.drivers.value + luis
        opsData.value = opsData.value.copy(vehicles = listOf(PassengerVehicle(900001, "Bus 1", "1234ABC", seats = 55),
            PassengerVehicle(900002, "Bus 2", "5678DEF", seats = 55)))
        // The vehicles reach the server before the group is made from them.
        ctx.flush()
        val units = listOf(ServiceVehicleDraft(opsData.value.vehicles[0], ctx.drivers.value[0], "30", "300", false),
            ServiceVehicleDraft(opsData.value.vehicles[1], luis, "60", "200", false))
        val base = draft.copy(date = "2026-12-27", clientTaxId = "B12345678")
        createMultiVehicleGroup(ctx, base, units) {}
        settle()
        // Worked case: the second unit carries 60 passengers on a 55-seat bus, so the group is
        // refused. Lowering it to 50 lets the retry pass.
        assertTrue(ctx.error.value && ctx.message.value.contains("60 viajeros superan"), ctx.message.value)
        createMultiVehicleGroup(ctx, base, units.mapIndexed { i, u -> if (i == 1) u.copy(passengers = "50") else u }) {}
        settle()
        // The local snapshot is replaced with the server's, and lastSaved is matched to it, so the
        // group confirmation starts from what the server stored.
        opsData.value = api.desktopOps(token, companyId)
        lastSaved.value = opsData.value
        val group = opsData.value.services.filter { it.multiGroupId.isNotBlank() }
        // Units are numbered from 1, in the order the drafts were given.
        assertEquals(listOf(1, 2), group.map { it.multiUnitNumber })
        confirmMultiVehicleGroupAction(ctx, group)
        assertTrue(api.desktopOps(token, companyId).services.filter { it.multiGroupId.isNotBlank() }
            .all { it.status == PassengerServiceStatus.CONFIRMED && it.decaDocumentId > 0L }, ctx.message.value)

        // References: the next service counts the group's «SV-2026-0002-1/-2»; the days of two circuits
        // made from an itinerary share one new number per circuit.
        onSaveService(ctx, draft.copy(date = "2026-12-28"))
        val days = listOf("2026-12-29", "2026-12-30").map { PassengerService(id = 0L, date = it, startTime = "08:00", endTime = "18:00", origin = "Teror", destination = "Mogán") }
        // nextId() is read again on each repeat, after the first circuit's stages were saved, so
        // the second circuit gets fresh ids and its own reference number.
        repeat(2) { itineraryCircuitStages(draft, ImportedCircuitItinerary("Ruta", "2026-12-29", "2026-12-30", days, ""), opsData.value.nextId()).forEach { onSaveService(ctx, it) } }
        // Worked sequence: the first service took 0001 and the group took 0002. So the plain save
        // gets 0003, and the two circuits get 0004 and 0005 with one D suffix per day. The date
        // filter compares ISO strings, which order like the dates.
        assertEquals(listOf("SV-2026-0003", "SV-2026-0004-D1", "SV-2026-0004-D2", "SV-2026-0005-D1", "SV-2026-0005-D2"),
            opsData.value.services.filter { it.date >= "2026-12-28" }.sortedBy { it.id }.map { it.reference })
    }

    // Deleting goes to the server: a service is deleted there and then here; a circuit's stages
    // one by one, stopping at the server's refusal of a stage the driver started after the last load.
    @Test
    fun deletingAsksTheServerAndStopsAtItsRefusal() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        val token = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999),
            "del${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura").token!!
        val session = api.me(token)
        val company = session.companies.single()
        StubServer.markPaid("deca", company.companyId)
        val single = PassengerService(id = 1L, date = "2026-12-20", startTime = "08:00", endTime = "18:00", origin = "Arucas", destination = "Teror")
        // The three stages, ids 11 to 13, share tripGroupId 10 and run on consecutive days.
        val stages = (1..3).map { single.copy(id = 10L + it, date = "2026-12-2$it", tripGroupId = 10L, tripName = "Gira", tripDay = it, tripTotalDays = 3) }
        // The services are merged into the server's current snapshot and saved, so the server and
        // both local states start identical.
        val loaded = PassengerOpsStore.upsertServices(company.companyId, api.desktopOps(token, company.companyId), listOf(single) + stages)
        api.saveDesktopOps(token, company.companyId, loaded)
        val opsData = mutableStateOf(loaded)
        val lastSaved = mutableStateOf(loaded)
        val ctx = ServicesContext(
            api, token, session.account.id, company, CoroutineScope(coroutineContext), opsData, lastSaved, mutableStateOf(emptyList()),
            mutableStateOf(false), { true }, { Triple(company.companyId, session.account.id, token) },
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(null),
            flush = { if (opsData.value != lastSaved.value) { api.saveDesktopOps(token, company.companyId, opsData.value); lastSaved.value = opsData.value } },
            reload = {}, openScreen = {}, openCanariasForm = {},
        )
        suspend fun settle() { while (coroutineContext.job.children.any { it.isActive }) coroutineContext.job.children.forEach { it.join() } }
        deleteServices(ctx, listOf(single))
        settle()
        assertEquals("Servicio eliminado.", ctx.message.value)
        assertTrue(api.desktopOps(token, company.companyId).services.none { it.id == single.id })
        // Saved; then the driver starts the second day on the phone: the server holds it as started.
        lastSaved.value = opsData.value
        // Only the server's snapshot gets the second stage as IN_PROGRESS. opsData still holds the
        // stage as it was loaded.
        api.saveDesktopOps(token, company.companyId, PassengerOpsStore.upsertService(company.companyId, opsData.value, stages[1].copy(status = PassengerServiceStatus.IN_PROGRESS)))
        deleteServices(ctx, stages)
        settle()
        // Stage 11 is deleted, stage 12 is refused as started, and 13 is not tried, giving 1 of 3.
        assertEquals("Se eliminaron 1 de 3 trayectos. No se pudo completar el borrado: No se puede eliminar un servicio iniciado o finalizado..", ctx.message.value)
        assertEquals(listOf(12L, 13L), opsData.value.services.map { it.id })
        // The local and server snapshots agree on the two stages that remain.
        assertEquals(listOf(12L, 13L), api.desktopOps(token, company.companyId).services.map { it.id })
    }
}

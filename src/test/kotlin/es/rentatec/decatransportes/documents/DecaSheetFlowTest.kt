/*
 * Follows DeCA sheets end to end against the local test server: creation from the new-sheet form,
 * a whole-circuit confirmation, and three ways a linked sheet gets a new version. Each test builds
 * its own paid company. For the services screen it also builds a ServicesContext whose flush
 * writes opsData to the server and then copies it into lastSaved; a difference between those two
 * states is what revision treats as unsaved changes. Work the context launches runs as children of
 * the test's runBlocking scope, so settle must run before results are read.
 */
package es.rentatec.decatransportes.documents

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.ui.CreateDocumentCoroutine
import es.rentatec.decatransportes.ui.ServicesContext
import es.rentatec.decatransportes.ui.ViajerosNewForm
import es.rentatec.decatransportes.ui.confirmCircuitServices
import es.rentatec.decatransportes.ui.generateServiceDeca
import es.rentatec.decatransportes.ui.onSaveService
import es.rentatec.decatransportes.ui.rectifyAndLinkDocument
import es.rentatec.decatransportes.ui.rectifyDocument
import es.rentatec.decatransportes.ui.newCircuitStages
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

class DecaSheetFlowTest {
    private val api = DecaApiClient()

    /** A new paid company on the stand-in, its conditions accepted. */
    private fun company(): Pair<SessionPayload, CompanyAccess> {
        StubServer.start()
        // The random number makes the name, tax id and email unique, so repeated runs do not
        // collide on the same server.
        val n = Random.nextInt(10_000_000, 99_999_999)
        val token = api.registerCompany("Ana Pérez", "Autocares Ana $n", "B$n", "ana$n@example.com", "clave-segura").token!!
        val companyId = api.me(token).companies.single().companyId
        StubServer.markPaid("deca", companyId)
        api.acceptLegal(token, companyId)
        // The token is copied into the session so that callers can take it from there.
        val session = api.me(token).copy(token = token)
        return session to session.companies.single()
    }

    /**
     * A driver whose membership id is the company's own, so sheets are issued for the account that
     * registered.
     */
    private fun driver(company: CompanyAccess) = DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", "ana@example.com", true, true)

    // The «Nueva hoja DeCA» form checks what is typed and hands on the request; the workspace's
    // creation flushes, creates the sheet (Canarias through its own endpoint) and puts it first.
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun newFormCreatesTheSheetAndCanariasToo() {
        val (session, company) = company()
        var submitted: CreateDocumentRequest? = null
        // Until the conditions are accepted the sheet can't be generated.
        val shown = mutableStateOf(company)
        runComposeUiTest {
            setContent {
                ViajerosNewForm(shown.value, listOf(driver(company)), emptyList(), emptyList(), null, null, false, {}) { submitted = it }
            }
            onNodeWithText("Conductor").performClick()
            onNodeWithText("Ana Pérez").performClick()
            listOf("Matricula" to "1234abc", "Empresa contratante" to "Colegio Sol", "CIF" to "B12345678", "Origen" to "Arucas", "Destino" to "Teror",
                "Detalle del servicio" to "Excursión escolar").forEach { (label, text) ->
                onNodeWithText(label).performTextClearance()
                onNodeWithText(label).performTextInput(text)
            }
            onNodeWithText("Fecha servicio").performTextClearance()
            // An impossible calendar day shows a validation message and disables generation.
            onNodeWithText("Fecha servicio").performTextInput("2026-02-30")
            onNodeWithText("Selecciona una fecha de servicio válida.").assertExists()
            onNodeWithText("Generar hoja").assertIsNotEnabled()
            onNodeWithText("Fecha servicio").performTextClearance()
            onNodeWithText("Fecha servicio").performTextInput("2026-12-20")
            // With the conditions withdrawn, the form blocks generation even though every field is
            // valid.
            shown.value = company.copy(legalOk = false)
            onNodeWithText("Acepta las condiciones vigentes desde Empresa y facturación.").assertExists()
            onNodeWithText("Generar hoja").assertIsNotEnabled()
            shown.value = company
            onNodeWithText("Generar hoja").assertIsEnabled().performClick()
        }
        val request = assertNotNull(submitted)
        // The plate typed in lower case is sent in upper case.
        assertEquals(company.membershipId to "1234ABC", request.driverMembershipId to request.matricula)

        val token = session.token!!
        val data = mutableStateOf(api.desktopOps(token, company.companyId))
        val documents = mutableStateOf<List<DecaDocument>>(emptyList())
        val screen = mutableStateOf("new")
        val message = mutableStateOf("")
        val error = mutableStateOf(false)
        // Runs the coroutine with no service id and no service, unlike the service-bound calls in
        // the other tests.
        fun create(req: CreateDocumentRequest) = runBlocking {
            CreateDocumentCoroutine(
                mutableStateOf(false), company, mutableStateOf(false), mutableStateOf(company.companyId), mutableStateOf(false),
                mutableStateOf(data.value), data, Mutex(), mutableStateOf(false), mutableStateOf(false), api, token,
                mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), mutableStateOf(null), mutableIntStateOf(0),
                mutableLongStateOf(company.companyId), req, false, documents, mutableStateOf(false), mutableStateOf(null),
                mutableStateOf(null), screen, message, error, mutableLongStateOf(0L), mutableStateOf<PassengerService?>(null),
            ).run()
        }
        create(request)
        // Success switches the screen to the documents list without setting the error flag.
        assertEquals("documents" to false, screen.value to error.value, message.value)
        // The comparison is made in upper case, so either stored case passes.
        assertEquals("TEROR", documents.value.single().destino.uppercase())

        val canarias = CanariasDetails("Las Palmas", "2026-12-01", "10:00", "08:00", "2026-12-20", "18:00", "AUT-123", "none")
        // A second sheet on the next day, with the Canarias end date moved to match.
        create(request.copy(fechaServicio = "2026-12-21", canarias = canarias.copy(endDate = "2026-12-21")))
        assertEquals(2, documents.value.size, message.value)
        // The newest sheet is placed first in the list.
        assertNotNull(documents.value.first().canarias, "the Canarias sheet comes first with its data")
    }

    /** The services screen's context over a new paid company, saving straight to the stand-in. */
    private fun CoroutineScope.services(openRectification: (PassengerService, DecaDocument) -> Unit = { _, _ -> }): ServicesContext {
        val (session, company) = company()
        val token = session.token!!
        val companyId = company.companyId
        val data = api.desktopOps(token, companyId)
        val opsData = mutableStateOf(data)
        val lastSaved = mutableStateOf(data)
        // The scope passed in is the caller's, so anything the context launches becomes a child
        // that settle can wait for.
        return ServicesContext(
            api, token, session.account.id, company, this, opsData, lastSaved,
            mutableStateOf(listOf(driver(company))), mutableStateOf(false), { true }, { Triple(companyId, session.account.id, token) },
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(null),
            flush = { api.saveDesktopOps(token, companyId, opsData.value); lastSaved.value = opsData.value },
            reload = {}, openScreen = {}, openCanariasForm = {},
            circuitJournal = CircuitDocumentJournal(Files.createTempDirectory("circuit-journal")),
            openRectification = openRectification,
        )
    }

    /**
     * Joins every active child of the current job. It loops because a child may start further
     * children before a pass ends.
     */
    private suspend fun settle() {
        val job = kotlin.coroutines.coroutineContext.job
        while (job.children.any { it.isActive }) job.children.forEach { it.join() }
    }

    /**
     * Shared service fields. Client and tax id are left out so a test can keep a service
     * incomplete.
     */
    private val base = PassengerService(id = 0L, date = "2026-12-20", startTime = "08:00", endTime = "18:00", origin = "Arucas",
        destination = "Teror", vehiclePlate = "1234ABC")

    // Confirming a circuit makes one DeCA for all its stages, linked and confirmed on the server;
    // a circuit whose stages all miss data is refused before anything is sent.
    @Test
    fun circuitConfirmMakesOneDecaForTheWholeCircuit() = runBlocking {
        val ctx = services()
        // Three stages with consecutive ids from the next free one. None of them has a client yet.
        val stages = newCircuitStages(base.copy(driverMembershipId = ctx.company.membershipId), 3, ctx.opsData.value.nextId())
        confirmCircuitServices(ctx, stages)
        // With no client on any stage, every stage is incomplete and confirmation stops with an
        // error.
        assertTrue(ctx.error.value && ctx.message.value.startsWith("Ningún tramo está completo"), ctx.message.value)

        // Client and tax id are added to all stages and flushed, so the server holds them before
        // confirming.
        ctx.opsData.value = PassengerOpsStore.upsertServices(ctx.company.companyId, ctx.opsData.value,
            stages.map { it.copy(clientName = "Colegio Sol", clientTaxId = "B12345678") })
        ctx.flush()
        // A driver away on one of its days holds the whole circuit back, before anything is sent.
        val away = PassengerOpsStore.upsertDriverProfile(ctx.company.companyId, ctx.opsData.value,
            PassengerDriverProfile(ctx.company.membershipId, unavailableFrom = "2026-12-21", unavailableUntil = "2026-12-21"))
        ctx.opsData.value = away
        // The driver is unavailable on the second day, which blocks confirmation; the message
        // names that day.
        confirmCircuitServices(ctx, away.services)
        assertTrue(ctx.error.value && ctx.message.value.startsWith("Circuito sin confirmar: 2026-12-21"), ctx.message.value)
        // Removing the driver profiles lets the same services pass.
        ctx.opsData.value = away.copy(driverProfiles = emptyList())
        confirmCircuitServices(ctx, ctx.opsData.value.services)
        settle()
        val saved = api.desktopOps(ctx.token, ctx.company.companyId).services
        // single() requires exactly one sheet for the three stages.
        val sheet = ctx.documents.value.single()
        assertTrue(ctx.message.value.contains("único DeCA #${sheet.id}"), ctx.message.value)
        // All three stages on the server carry that one sheet's id and are confirmed.
        assertEquals(List(3) { sheet.id to PassengerServiceStatus.CONFIRMED }, saved.map { it.decaDocumentId to it.status })
        // Local state equals the server's after the confirmation saved it.
        assertEquals(saved, ctx.opsData.value.services)
    }

    // Saving a change that the linked sheet shows rectifies it: a new version replaces the sheet and
    // the confirmed service is linked to it and stays confirmed; a started service is refused.
    @Test
    fun savingAChangedServiceRectifiesItsLinkedSheet() = runBlocking {
        val ctx = services()
        val service = base.copy(id = ctx.opsData.value.nextId(), clientName = "Colegio Sol", clientTaxId = "B12345678",
            driverMembershipId = ctx.company.membershipId, status = PassengerServiceStatus.CONFIRMED)
        // No existing sheet and no Canarias data, so a plain sheet is created for the confirmed
        // service.
        generateServiceDeca(ctx, null, service, null)
        settle()
        val linked = ctx.opsData.value.services.single()
        // A positive id means the sheet was linked to the service.
        assertTrue(linked.decaDocumentId > 0L, ctx.message.value)

        // The also block runs before onSaveService. It stores the service as in progress with its
        // old destination and marks that as saved, so the edit under test is a destination change
        // on a started service.
        onSaveService(ctx, linked.copy(destination = "Moya", status = PassengerServiceStatus.IN_PROGRESS).also {
            ctx.opsData.value = PassengerOpsStore.upsertService(ctx.company.companyId, ctx.opsData.value, it.copy(destination = "Teror"))
            ctx.lastSavedData.value = ctx.opsData.value
        })
        // A started service is not rectified; the message points to a specific handling instead.
        assertTrue(ctx.error.value && ctx.message.value.contains("gestión específica"), ctx.message.value)

        // Puts the confirmed linked service back before the second save.
        ctx.opsData.value = PassengerOpsStore.upsertService(ctx.company.companyId, ctx.opsData.value, linked)
        onSaveService(ctx, linked.copy(destination = "Moya"))
        settle()
        val sheet = ctx.documents.value.firstOrNull() ?: error(ctx.message.value)
        // The new version replaces the old sheet id and shows the new destination.
        assertEquals(linked.decaDocumentId to "Moya", sheet.replacesDocumentId to sheet.destino, ctx.message.value)
        assertEquals(sheet.id to PassengerServiceStatus.CONFIRMED,
            api.desktopOps(ctx.token, ctx.company.companyId).services.single().let { it.decaDocumentId to it.status })
        assertTrue(ctx.message.value.startsWith("Servicio guardado y DeCA rectificado"), ctx.message.value)
    }

    // «Revisar y publicar nueva versión» on a service's sheet in Documentos DeCA is refused with
    // unsaved changes, else opens the form from the service that holds the sheet, and the new version
    // is linked to that service, which stays confirmed.
    @Test
    fun revisionFromTheDocumentsListMovesTheServiceLink() = runBlocking {
        val ctx = services()
        val companyId = ctx.company.companyId
        generateServiceDeca(ctx, null, base.copy(id = ctx.opsData.value.nextId(), clientName = "Colegio Sol", clientTaxId = "B12345678",
            driverMembershipId = ctx.company.membershipId, status = PassengerServiceStatus.CONFIRMED), null)
        settle()
        val linked = ctx.opsData.value.services.single()
        // The server's documents page, which holds the single sheet just created.
        val documents = mutableStateOf(api.documentsPage(ctx.token, companyId))
        val pending = mutableLongStateOf(0L)
        val draft = mutableStateOf<DecaDocument?>(null)
        val revision = mutableStateOf<DecaDocument?>(null)
        val screen = mutableStateOf("documents")
        val saved = ctx.opsData.value
        // Each call revises the one sheet in the list, comparing opsData with lastSavedData.
        fun revise() = rectifyDocument(documents, ctx.opsData, ctx.busy, mutableLongStateOf(companyId), mutableStateOf(companyId), ctx.message,
            ctx.error, mutableStateOf(false), ctx.lastSavedData, pending, mutableStateOf(null), draft, revision, screen, documents.value.single())
        // An unsaved destination change, so opsData differs from what was last saved.
        ctx.opsData.value = PassengerOpsStore.upsertService(companyId, saved, linked.copy(destination = "Moya"))
        revise()
        // Revision is refused until the change is saved.
        assertTrue(ctx.error.value && ctx.message.value.startsWith("Primero guarda"), ctx.message.value)
        // Back to the saved state, so revision can go ahead.
        ctx.opsData.value = saved
        revise()
        // Revision stages the service id as pending and holds the old sheet as the one being
        // revised. It opens a draft whose id is the service id negated; screen.value serves only
        // as the failure message.
        assertEquals(listOf(linked.id, linked.decaDocumentId, -linked.id), listOf(pending.longValue, revision.value?.id, draft.value?.id), screen.value)

        // The request names the old sheet id and a reason, which makes this creation a new version
        // of that sheet.
        val request = CreateDocumentRequest(companyId, linked.driverMembershipId, linked.vehiclePlate, linked.date, linked.clientName,
            linked.clientTaxId, linked.origin, linked.destination, linked.serviceType, "Traslado", linked.decaDocumentId, "Cambio de conductor")
        // Creation gets the pending, draft and revision states, so it can link the result back to
        // the staged service.
        CreateDocumentCoroutine(
            ctx.busy, ctx.company, mutableStateOf(false), mutableStateOf(companyId), mutableStateOf(false), ctx.lastSavedData, ctx.opsData,
            Mutex(), mutableStateOf(false), mutableStateOf(false), api, ctx.token, mutableStateOf(""), mutableStateOf(""), mutableStateOf(false),
            mutableStateOf(null), mutableIntStateOf(0), mutableLongStateOf(companyId), request, false, documents, mutableStateOf(false), draft,
            revision, screen, ctx.message, ctx.error, pending, mutableStateOf<PassengerService?>(null),
        ).run()
        val fresh = documents.value.first()
        // The new first document replaces the old one, and the screen returns to the list.
        assertEquals(linked.decaDocumentId to "documents", fresh.replacesDocumentId to screen.value, ctx.message.value)
        assertEquals(fresh.id to PassengerServiceStatus.CONFIRMED,
            api.desktopOps(ctx.token, companyId).services.single().let { it.decaDocumentId to it.status })
    }

    // A linked Canarias sheet is not rectified automatically: the save opens the form on it, and the
    // form's rectification stages the service and links the new version to it.
    @Test
    fun canariasSheetIsRectifiedThroughTheForm() = runBlocking {
        var opened: Pair<PassengerService, DecaDocument>? = null
        // The callback records what the save asks to open, instead of a rectification taking
        // place.
        val ctx = services { service, document -> opened = service to document }
        val service = base.copy(id = ctx.opsData.value.nextId(), clientName = "Hotel Playa", clientTaxId = "B87654321",
            driverMembershipId = ctx.company.membershipId, status = PassengerServiceStatus.CONFIRMED)
        // The Canarias details make the linked sheet a Canarias one.
        generateServiceDeca(ctx, null, service, CanariasDetails("Las Palmas", "2026-12-01", "10:00", "08:00", "2026-12-20", "18:00", "AUT-1", "none"))
        settle()
        val linked = ctx.opsData.value.services.single()
        // Changing a service linked to a Canarias sheet opens the form rather than issuing a new
        // version.
        onSaveService(ctx, linked.copy(destination = "Moya"))
        settle()
        val (edited, sheet) = assertNotNull(opened, ctx.message.value)
        // The form is opened on the linked sheet with the edited destination.
        assertEquals(linked.decaDocumentId to "Moya", sheet.id to edited.destination)

        // Built from the edited service; it names the old sheet and keeps its Canarias data.
        val request = CreateDocumentRequest(ctx.company.companyId, edited.driverMembershipId, edited.vehiclePlate, edited.date,
            edited.clientName, edited.clientTaxId, edited.origin, edited.destination, edited.serviceType, "Traslado",
            sheet.id, "Cambio de destino", canarias = sheet.canarias)
        val documents = mutableStateOf(listOf(sheet))
        val screen = mutableStateOf("new")
        // Passes the edited service both by id and as state, so the new version can be linked to
        // it.
        rectifyAndLinkDocument(
            ctx.company, ctx.busy, request, api, ctx.token, edited, mutableStateOf(false), mutableStateOf(ctx.company.companyId),
            mutableStateOf(false), ctx.lastSavedData, ctx.opsData, Mutex(), mutableStateOf(false), mutableStateOf(false), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(null), mutableIntStateOf(0), mutableLongStateOf(0L), documents,
            mutableLongStateOf(edited.id), mutableStateOf(edited), mutableStateOf(null), mutableStateOf(sheet), screen,
            ctx.message, ctx.error, mutableIntStateOf(0),
        )
        val fresh = documents.value.first()
        // The new version replaces the old sheet, the screen returns to documents, and no error is
        // set.
        assertEquals(Triple(sheet.id, "documents", false), Triple(fresh.replacesDocumentId, screen.value, ctx.error.value), ctx.message.value)
        // The server's service points at the new version and keeps the edited destination.
        assertEquals(fresh.id to "Moya", api.desktopOps(ctx.token, ctx.company.companyId).services.single().let { it.decaDocumentId to it.destination })
    }
}

package es.rentatec.decatransportes.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.api.TruckApiException
import es.rentatec.decatransportes.model.CreateTruckDocumentRequest
import es.rentatec.decatransportes.model.TruckDefaults
import es.rentatec.decatransportes.model.TruckDocument
import es.rentatec.decatransportes.model.TruckSession
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MercanciasTest {
    private val api = TruckApiClient()

    // The store is the user's own preferences: what the tests change is put back afterwards.
    private val keptToken = SessionStore.token(ProductModule.MERCANCIAS)
    private val keptEmail = SessionStore.email()

    @AfterTest
    fun putBackStore() {
        keptToken?.let { SessionStore.saveToken(ProductModule.MERCANCIAS, it) } ?: SessionStore.clearToken(ProductModule.MERCANCIAS)
        SessionStore.saveEmail(keptEmail)
    }

    /** A new owner on the stand-in, with the conditions accepted and, if [paid], a subscription. */
    private fun company(paid: Boolean): TruckSession {
        StubServer.start()
        val n = Random.nextInt(10_000_000, 99_999_999)
        val session = api.registerCompany("Luis Gil", "Transportes Gil $n", "B$n", "luis$n@example.com", "clave-segura")
        if (paid) {
            api.acceptLegal(session.token!!, session.companies.single().companyId)
            StubServer.markPaid("truck", session.companies.single().companyId)
        }
        return api.me(session.token!!).copy(token = session.token)
    }

    // The sign-in's session is kept for the next start; only a refused token (401) is forgotten.
    @Test
    fun signInIsKeptAndOnlyUnauthorizedDropsIt() = runBlocking {
        val error = mutableStateOf<String?>(null)
        val token = mutableStateOf<String?>(null)
        val session = mutableStateOf<TruckSession?>(null)
        val signedIn = company(paid = false)
        mercanciasAcceptSession(error, token, session, signedIn.account.email, signedIn)
        assertEquals(signedIn.token, SessionStore.token(ProductModule.MERCANCIAS))
        session.value = null
        restoreMercanciasSession(error, token, session) { restoreSession(api, it) }
        assertEquals(signedIn.token, session.value?.token)
        assertEquals(signedIn.companies, session.value?.companies)
        restoreMercanciasSession(error, token, session) { throw TruckApiException("server_error", "Servidor no disponible", 503) }
        assertEquals("Servidor no disponible", error.value)
        assertEquals(signedIn.token, SessionStore.token(ProductModule.MERCANCIAS))
        restoreMercanciasSession(error, token, session) { throw TruckApiException("unauthorized", "Sesión caducada", 401) }
        assertNull(SessionStore.token(ProductModule.MERCANCIAS))
    }

    // The bundle brings the first 100 sheets, newest first; "Cargar más" goes on from there.
    @Test
    fun bundleLoadsTheFirstPageAndMoreFollows() = runBlocking {
        val session = company(paid = true)
        val token = session.token!!
        val owner = session.companies.single()
        val driver = api.addDriver(token, owner.companyId, "Marta", "marta${owner.companyId}@example.com").item!!
        val vehicle = api.addVehicle(token, owner.companyId, "1234 BBB", "Tractora", "MDP", "").item!!
        val request = newTruckDocumentRequest(owner.companyId, TruckDefaults(driver.membershipId, vehicle.id), null, false)
            .copy(contractualShipperName = "Cargas SL", contractualShipperTaxId = "B87654321", origin = "Madrid", destination = "Toledo", goodsNature = "Palets")
        repeat(102) { api.createDocument(token, request) }
        val bundle = loadTruckDataBundle(api, token, owner)
        assertEquals(100, bundle.documents.size)
        assertEquals(bundle.documents.sortedByDescending { it.id }, bundle.documents)
        val documents = mutableStateOf(bundle.documents)
        loadMoreDecaDocuments(api, token, owner, documents)
        assertEquals(102, documents.value.map { it.id }.distinct().size)
    }

    // The access that the backend reports for each plan: unpaid, reading the sheets and the panel (the
    // workspace opens only the panel until the subscription is active); Solo DeCa also the form and the
    // drivers, but not the fleet; the full plan every screen.
    @Test
    fun planOpensItsScreens() {
        val session = company(paid = false)
        val companyId = session.companies.single().companyId
        val screens = listOf("documents", "new", "drivers", "fleet", "company")
        fun opened() = api.me(session.token!!).companies.single().access.let { access -> access.tier to screens.filter { access.allows(it) } }
        assertEquals("none" to listOf("documents", "company"), opened())
        StubServer.markPaid("truck", companyId, "deca_only")
        assertEquals("deca_only" to listOf("documents", "new", "drivers", "company"), opened())
        StubServer.markPaid("truck", companyId)
        assertEquals("full" to screens, opened())
    }

    // The form starts a revision from the sheet it replaces; the new version heads the list
    // and the stand-in marks the old one replaced.
    @Test
    fun revisionFromTheFormPublishesANewVersion() = runBlocking {
        val session = company(paid = true)
        val token = session.token!!
        val owner = session.companies.single()
        val driver = api.addDriver(token, owner.companyId, "Marta", "marta${owner.companyId}@example.com").item!!
        val vehicle = api.addVehicle(token, owner.companyId, "5678 CCC", "Rígido", "MDP", "").item!!
        val first = api.createDocument(token, CreateTruckDocumentRequest(owner.companyId, driver.membershipId, vehicle.id, 0L, "national",
            "2026-03-02", "Cargas SL", "B87654321", "", "Madrid", "Toledo", "Palets", "10", "", ""))
        val revision = newTruckDocumentRequest(owner.companyId, owner.defaults, first, revision = true, today = "2026-03-09")
        assertEquals(first.id to "2026-03-02", revision.replacesDocumentId to revision.serviceDate)
        assertEquals("2026-03-09", newTruckDocumentRequest(owner.companyId, owner.defaults, first, revision = false, today = "2026-03-09").serviceDate)
        val documents = mutableStateOf(listOf(first))
        val message = mutableStateOf("")
        val error = mutableStateOf(false)
        val screen = mutableStateOf("new")
        val busy = mutableStateOf(false)
        val draft = mutableStateOf<TruckDocument?>(null)
        val revised = mutableStateOf<TruckDocument?>(first)
        // A revision without its reason is refused and the form stays open.
        createTruckDocument(busy, api, token, revision, documents, message, error, draft, revised, screen)
        assertTrue(error.value)
        assertEquals("new", screen.value)
        createTruckDocument(busy, api, token, revision.copy(modificationReason = "Cambio de destino", destination = "Cuenca"),
            documents, message, error, draft, revised, screen)
        assertEquals("documents" to 2, screen.value to documents.value.first().version)
        assertEquals("Cuenca", documents.value.first().destination)
        assertFalse(api.documentsPage(token, owner.companyId).first { it.id == first.id }.isCurrent)
    }

    // Unpaid, only the panel opens; it accepts the conditions; once paid, the fleet opens and a trailer is added,
    // blocked (it moves to the blocked list) and unblocked.
    @Test
    fun panelOpensTheFleetAndATrailerIsBlocked() = runComposeUiTest {
        val session = company(paid = false)
        setContent { MercanciasWorkspace(session) {} }
        onNodeWithText("Documentos DeCA (suscripción)").assertExists()
        onNodeWithText("Vehículos y remolques (suscripción)").assertExists()
        onNodeWithText("Empresa y suscripción").performClick()
        // The panel moves until it settles: the plans' note goes once the catalog loads, and the secure
        // payment runtime (no download here) puts its failure and «Reintentar» above the conditions.
        // Scrolled and clicked before that, the click lands where the button was.
        waitUntil(timeoutMillis = 30_000) {
            onAllNodes(hasText("Preparando pago seguro", substring = true) or hasText("No se ha confirmado la disponibilidad", substring = true))
                .fetchSemanticsNodes().isEmpty()
        }
        onNodeWithText("He leído y acepto las condiciones vigentes").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Condiciones aceptadas")).fetchSemanticsNodes().isNotEmpty() }
        StubServer.markPaid("truck", session.companies.single().companyId)
        onNodeWithText("Comprobar alta de suscripción").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Vehículos y remolques")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Vehículos y remolques").performClick()
        onNodeWithText("Añadir remolque").performClick()
        onNodeWithText("Matrícula del remolque").performTextInput("r-1234 bbb")
        onNodeWithText("Guardar").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("R1234BBB")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Bloquear").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Remolques bloqueados")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Desbloquear").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Remolques bloqueados")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Bloquear").assertExists()
    }

    // A trailer plate added from the DeCA form is offered at once in the form's trailer picker.
    @Test
    fun formQuickAddsATrailer() = runComposeUiTest {
        val session = company(paid = true)
        setContent { MercanciasWorkspace(session) {} }
        onNodeWithText("Nuevo DeCA").performClick()
        onNodeWithText("Añadir remolque").performClick()
        onNodeWithText("Matrícula").performTextInput("9999 zzz")
        onNodeWithText("Añadir").performClick()
        waitUntil(timeoutMillis = 30_000) {
            onAllNodes(hasText("Matrícula disponible para seleccionarla en el documento.")).fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithText("Remolque: Sin remolque").performClick()
        onNodeWithText("9999ZZZ").assertExists()
    }

    // Leaving the fleet screen while a vehicle is being added shows no error and ends busy.
    @Test
    fun leavingWhileAVehicleIsAddedShowsNoError() = runBlocking {
        val session = company(paid = false)
        val busy = mutableStateOf(false)
        val message = mutableStateOf("")
        val error = mutableStateOf(false)
        launch {
            cancel()
            MercanciasWorkspaceAddVehicle(busy, api, session.token!!, session.companies.single(), "1234 bbb", "tractora", "", "", message, error, mutableIntStateOf(0)).run()
        }.join()
        assertEquals("" to false, message.value to error.value)
        assertFalse(busy.value)
    }
}

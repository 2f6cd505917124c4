package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.runBlocking
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test

// The Viajeros workspace opens what the company's plan allows. The company panel's
// check asks the server to sync, and a plan found to be deca_only opens the Solo DeCa workspace; a
// prepaid sheet left waiting from that plan holds back any new DeCA until it is recovered.
@OptIn(ExperimentalTestApi::class)
class ViajerosPlanTest {
    private val api = DecaApiClient()
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)
    private var signedIn: SessionPayload? = null

    @AfterTest
    fun putBack() {
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
        // A prepaid sheet the test left in the journal goes, so that no later start finds it.
        signedIn?.let { session ->
            val journal = CreditDocumentJournal()
            journal.pending(session.account.id, session.companies.single().companyId)?.let(journal::consume)
        }
    }

    /** A new company on the stand-in, signed in as the next start finds it. */
    private fun company(): SessionPayload {
        StubServer.start()
        val email = "plan${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        return api.login(email, "clave-segura").also { signedIn = it; SessionStore.saveToken(ProductModule.VIAJEROS, it.token!!) }
    }

    @Test
    fun checkSyncsThePlanAndOpensWhatItAllows() = runComposeUiTest {
        val company = company().companies.single()
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Comprobar alta de suscripción").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Clientes").assertIsNotEnabled()
        // The panel moves until it settles (the catalog's arrival, the secure payment runtime's failure
        // above the button), as in MercanciasTest; a click before that lands where the button was.
        waitUntil(timeoutMillis = 30_000) {
            onAllNodes(hasText("Preparando pago seguro", substring = true) or hasText("No se ha confirmado la disponibilidad", substring = true))
                .fetchSemanticsNodes().isEmpty()
        }
        // The answer is the server's own sync message.
        onNodeWithText("Comprobar alta de suscripción").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("La empresa no tiene suscripción activa.").fetchSemanticsNodes().isNotEmpty() }
        StubServer.markPaid("deca", company.companyId)
        onNodeWithText("Comprobar alta de suscripción").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Suscripción activa.").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Clientes").assertIsEnabled()
        StubServer.markPaid("deca", company.companyId, "deca_only")
        // The panel opens once the company's operations have loaded.
        waitUntil(timeoutMillis = 30_000) {
            onNodeWithContentDescription("Empresa y suscripción").performScrollTo().performClick()
            onAllNodesWithText("Refrescar").fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithText("Refrescar").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Empresa y hojas").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun waitingPrepaidSheetHoldsBackANewDeca() = runComposeUiTest {
        val session = company()
        val company = session.companies.single()
        StubServer.markPaid("deca", company.companyId)
        StubServer.grantCredits("deca", company.companyId, 1)
        val request = CreateDocumentRequest(companyId = company.companyId, driverMembershipId = company.membershipId, matricula = "1234ABC",
            fechaServicio = "2026-12-16", empresaContratante = "Colegio Sol", cifContratante = "B12345678", origen = "Madrid",
            destino = "Toledo", tipoServicio = "discrecional", detalleServicio = "")
        runBlocking { prepareCreditDocumentFor(api, session.token!!, session.account.id, request, false, CreditDocumentJournal()) }
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Hoja pendiente de confirmar").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Cerrar") and hasAnyAncestor(isDialog())).performClick()
        onNodeWithContentDescription("Nueva hoja DeCA").performClick()
        waitUntil(timeoutMillis = 30_000) {
            onAllNodesWithText("No se puede comprobar una hoja pendiente. Revisa el aviso antes de generar otro DeCa.").fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithText("Reintentar").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Recuperar intento").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Recuperar intento").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Hoja DeCa confirmada. Ya puedes consultar su PDF y QR.").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Nueva hoja DeCA").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Nueva hoja de viajeros").fetchSemanticsNodes().isNotEmpty() }
    }
}

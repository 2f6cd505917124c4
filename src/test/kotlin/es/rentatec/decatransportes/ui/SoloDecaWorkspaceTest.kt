package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test

// A restored deca_only session opens its own workspace, whose company panel shows the prepaid sheets and the server's plans
// and whose sheet form opens once no prepaid sheet waits to be recovered.
@OptIn(ExperimentalTestApi::class)
class SoloDecaWorkspaceTest {
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)

    @AfterTest
    fun putBackStore() {
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
    }

    /** A new company on the deca_only plan, signed in as the next start finds it. */
    private fun decaOnlyCompany(): Long {
        StubServer.start()
        val api = DecaApiClient()
        val email = "solo${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val company = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
            .companies.single()
        StubServer.markPaid("deca", company.companyId, "deca_only")
        SessionStore.saveToken(ProductModule.VIAJEROS, api.login(email, "clave-segura").token!!)
        return company.companyId
    }

    @Test
    fun decaOnlySessionOpensTheSoloWorkspaceWithItsSheets() = runComposeUiTest {
        StubServer.grantCredits("deca", decaOnlyCompany(), 3)
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Hojas disponibles: 3").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Hojas de prepago").assertExists()
        // A company paying by sheet says so, and has no subscription block.
        onNodeWithText("Pago por hojas").assertExists()
        // The plans are the ones billing.php status gives (19,00 € a month on the stand-in).
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("19,00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Once the credit-document journal is checked, «Nueva hoja» opens the sheet form.
        waitUntil(timeoutMillis = 10_000) {
            onNodeWithText("Nueva hoja").performClick()
            onAllNodesWithText("Nueva hoja de viajeros").fetchSemanticsNodes().isNotEmpty()
        }
    }

    // The Solo panel offers the full plan, and once the plan is full «Refrescar» opens the full workspace.
    @Test
    fun refreshedFullPlanHandsOverToTheFullWorkspace() = runComposeUiTest {
        val companyId = decaOnlyCompany()
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Ampliar al ERP completo").fetchSemanticsNodes().isNotEmpty() }
        // The panel settles (the catalog's note, the secure payment runtime's notice) before the click, as in ViajerosPlanTest.
        waitUntil(timeoutMillis = 30_000) {
            onAllNodes(hasText("Preparando pago seguro", substring = true) or hasText("No se ha confirmado la disponibilidad", substring = true))
                .fetchSemanticsNodes().isEmpty()
        }
        StubServer.markPaid("deca", companyId)
        onNodeWithText("Refrescar").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Clientes").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Clientes").assertIsEnabled()
    }
}

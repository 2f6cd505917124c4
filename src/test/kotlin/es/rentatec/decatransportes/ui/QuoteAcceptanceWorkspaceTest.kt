package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import java.util.UUID
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import org.json.JSONArray
import org.json.JSONObject

// I10: «Aceptar» in Presupuestos with the Viajeros operations open: the workspace reads them again, so
// Servicios lists the planned service, «Abrir servicio» opens it and its edit is autosaved with no
// snapshot conflict.
@OptIn(ExperimentalTestApi::class)
class QuoteAcceptanceWorkspaceTest {
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)

    @AfterTest
    fun putBackStore() {
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
    }

    @Test
    fun acceptedQuoteServiceOpensAndIsAutosaved() = runComposeUiTest {
        StubServer.start()
        val api = DecaApiClient()
        val email = "accept${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val company = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
            .companies.single()
        StubServer.markPaid("deca", company.companyId)
        val token = api.login(email, "clave-segura").token!!
        api.saveIndependentQuote(token, JSONObject().put("action", "save").put("company_id", company.companyId).put("id", 0)
            .put("expected_revision", 0).put("request_id", UUID.randomUUID().toString())
            .put("data", JSONObject().put("title", "Excursión").put("customer_name", "Club Teror").put("origin", "Teror")
                .put("destination", "Roque Nublo").put("departure_date", "2026-12-28").put("currency", "EUR")
                .put("items", JSONArray().put(JSONObject().put("description", "Autocar").put("quantity", 1).put("unit_price_cents", 600_00)
                    .put("vat_basis_points", 1000).put("price_mode", "net").put("discount_type", "none").put("discount_value", 0)))))
        SessionStore.saveToken(ProductModule.VIAJEROS, token)
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Presupuestos").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Presupuestos")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Aceptar").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Aceptar").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Presupuesto aceptado y servicio planificado.").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Servicios")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("P0001", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Presupuestos")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Abrir servicio").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Abrir servicio").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Servicio P0001").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Lugar de carga").performTextReplacement("Plaza de Teror")
        onNodeWithText("Guardar").performClick()
        waitUntil(timeoutMillis = 15_000) { api.desktopOps(token, company.companyId).services.singleOrNull()?.loadingPlace == "Plaza de Teror" }
    }
}

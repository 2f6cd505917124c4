/*
 * Runs the Viajeros entry as Compose UI tests against StubServer. Each test registers a new paid
 * company and saves its token in SessionStore, so ViajerosEntry starts signed in. The test then
 * clicks through Presupuestos and checks what the server stored, reading it back through
 * DecaApiClient. Every click waits first for a visible text, because the screens load
 * asynchronously and a node that is not shown yet cannot be clicked. The VIAJEROS token found
 * before the test is put back afterwards.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import kotlin.test.assertEquals
import org.json.JSONArray
import org.json.JSONObject

// «Aceptar» in Presupuestos with the Viajeros operations open: the workspace reads them again, so
// Servicios lists the planned service, «Abrir servicio» opens it and its edit is autosaved with no
// snapshot conflict.
@OptIn(ExperimentalTestApi::class)
class QuoteAcceptanceWorkspaceTest {
    /**
     * Read when the test instance is built, before paidCompany overwrites the VIAJEROS token. If
     * it is null, the token is cleared after the test instead of saved.
     */
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)

    @AfterTest
    fun putBackStore() {
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
    }

    private val api = DecaApiClient()

    /** A new paid company's token, signed in as the next start finds it, and its company id. */
    private fun paidCompany(): Pair<String, Long> {
        // Started before the first client call, since registration, payment marking and login all
        // go to it.
        StubServer.start()
        // The random number gives each run a new account email.
        val email = "quotes${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        // The tax id is a lowercase b plus eight random digits. single() throws unless
        // registration returns exactly one company.
        val company = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
            .companies.single()
        StubServer.markPaid("deca", company.companyId)
        // The test logs in again rather than reusing the registration token. The !! fails the test
        // at once if the login gives no token.
        val token = api.login(email, "clave-segura").token!!
        // Saved where ViajerosEntry looks on start, so the entry begins from this session.
        SessionStore.saveToken(ProductModule.VIAJEROS, token)
        return token to company.companyId
    }

    @Test
    fun acceptedQuoteServiceOpensAndIsAutosaved() = runComposeUiTest {
        val (token, companyId) = paidCompany()
        // Stores one quote through the API before any UI exists. It has id and expected_revision
        // 0, as for a quote not yet stored, and a fresh request_id. Its single line is 1 × 60000
        // cents (600 €) at 1000 VAT basis points, priced net with no discount.
        api.saveIndependentQuote(token, JSONObject().put("action", "save").put("company_id", companyId).put("id", 0)
            .put("expected_revision", 0).put("request_id", UUID.randomUUID().toString())
            .put("data", JSONObject().put("title", "Excursión").put("customer_name", "Club Teror").put("origin", "Teror")
                .put("destination", "Roque Nublo").put("departure_date", "2026-12-28").put("currency", "EUR")
                .put("items", JSONArray().put(JSONObject().put("description", "Autocar").put("quantity", 1).put("unit_price_cents", 600_00)
                    .put("vat_basis_points", 1000).put("price_mode", "net").put("discount_type", "none").put("discount_value", 0)))))
        // The back callback is empty because the test never returns to the chooser.
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        // «Presupuestos» opens once the operations have loaded («Cambios guardados»); before, the click is refused.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Cambios guardados", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The [0] is needed because «Presupuestos» can match more than one node; only the first is
        // clicked.
        onAllNodesWithText("Presupuestos")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Aceptar").fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText needs exactly one match, so this also requires the list to show a single
        // «Aceptar».
        onNodeWithText("Aceptar").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Presupuesto aceptado y servicio planificado.").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Servicios")[0].performClick()
        // The planned service is expected to carry the code P0001. The substring match allows it
        // to sit inside a longer label.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("P0001", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Back in Presupuestos, the accepted quote now offers «Abrir servicio».
        onAllNodesWithText("Presupuestos")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Abrir servicio").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Abrir servicio").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Servicio P0001").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Lugar de carga").performTextReplacement("Plaza de Teror")
        onNodeWithText("Guardar").performClick()
        // Polls the server rather than the UI. singleOrNull is null when there are zero or several
        // services, so this passes only when exactly one service holds the new loading place.
        // Otherwise the wait runs out at 15 s and the test fails.
        waitUntil(timeoutMillis = 15_000) { api.desktopOps(token, companyId).services.singleOrNull()?.loadingPlace == "Plaza de Teror" }
    }

    // «Nuevo presupuesto» saves three lines (a 10 % discount, a price with VAT included, a fixed
    // discount) through the quote journal's check of the server's totals; «Editar» shows all three.
    @Test
    fun quoteOfSeveralLinesIsSavedAndEditedWhole() = runComposeUiTest {
        val (token, companyId) = paidCompany()
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        // Each wait matches by substring with a 15 s limit, and waitUntil fails the test when the
        // limit is reached.
        fun waitFor(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Opens a dropdown that is shown by its current value, then picks an option. The index
        // picks which line's dropdown, when several lines show the same value.
        fun choose(shown: String, index: Int, option: String) {
            onAllNodesWithText(shown)[index].performScrollTo().performClick()
            waitFor(option)
            onNodeWithText(option).performClick()
        }
        // Indexed the same way as choose. Scrolling first brings lower lines into view before
        // their text is replaced.
        fun type(label: String, index: Int, text: String) = onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(text)
        waitFor("Cambios guardados")
        onAllNodesWithText("Presupuestos")[0].performClick()
        waitFor("Nuevo presupuesto")
        onNodeWithText("Nuevo presupuesto").performClick()
        waitFor("Guardar presupuesto")
        type("Cliente *", 0, "Club Teror")
        type("Concepto 1 *", 0, "Autocar")
        type("Precio sin IVA (€)", 0, "600")
        choose("Sin descuento", 0, "Porcentaje")
        type("Descuento %", 0, "10")
        // Adds a line whose fields carry numbered labels, hence «Concepto 2 *».
        onNodeWithText("Añadir concepto").performScrollTo().performClick()
        type("Concepto 2 *", 0, "Guía")
        // Index 1 is the second line's price mode. Once it is set to VAT included, that line's
        // price field is labelled «Precio con IVA (€)».
        choose("Sin IVA", 1, "Con IVA incluido")
        type("Precio con IVA (€)", 0, "121")
        type("IVA %", 1, "21")
        onNodeWithText("Añadir concepto").performScrollTo().performClick()
        type("Concepto 3 *", 0, "Peajes y aparcamiento")
        // Index 2 is the third line's quantity.
        type("Cantidad", 2, "2")
        // Index 1 is the third line, because the second line's price field now has the
        // VAT-included label.
        type("Precio sin IVA (€)", 1, "50")
        choose("Sin descuento", 1, "Importe fijo")
        type("Descuento (€)", 0, "15")
        onNodeWithText("Guardar presupuesto").performClick()
        waitFor("guardado.")
        // Index 0 is the only quote, since the company is new and saved just this one.
        val saved = api.independentQuotes(token, companyId).getJSONArray("quotes").getJSONObject(0)
        val items = saved.getJSONObject("data").getJSONArray("items")
        assertEquals(
            listOf("Autocar 1 60000 1000 net percent 1000", "Guía 1 12100 2100 gross none 0", "Peajes y aparcamiento 2 5000 1000 net fixed 1500"),
            (0 until items.length()).map { items.getJSONObject(it) }.map { item ->
                listOf("description", "quantity", "unit_price_cents", "vat_basis_points", "price_mode", "discount_type", "discount_value").joinToString(" ") { item.get(it).toString() }
            },
        )
        // 540 € + 10 % VAT, 121 € with VAT and 85 € + 10 % VAT.
        assertEquals(808_50L, saved.getJSONObject("totals").getLong("total_cents"))
        onNodeWithText("Editar").performClick()
        waitFor("Concepto 3 *")
        // performScrollTo fails when a text is missing, so each scroll checks that «Editar»
        // restored that part of the quote.
        listOf("Autocar", "Guía", "Peajes y aparcamiento", "Porcentaje", "Con IVA incluido", "Importe fijo", "Descuento (€)").forEach { onNodeWithText(it).performScrollTo() }
    }
}

/*
 * Drives BillingPage's «Nueva factura» composer against the stub server. Each test runs with
 * user.home pointed at a fresh temporary directory, so InvoiceDraftStore reads and writes there,
 * and the value is restored afterwards. The first test adds a priced service and a service planned
 * from an accepted quote to one invoice, then checks the saved draft. The second saves a draft,
 * edits the price, issues the invoice and checks that the draft is gone.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceDraftStore
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
class InvoiceComposerTest {
    private val api = DecaApiClient()
    /**
     * Read when the instance is built, before ownHome changes it; JUnit builds one instance per
     * test, so each test restores the value it found.
     */
    private val home = System.getProperty("user.home")

    // The drafts and PDFs go to a home of each test's own.
    @BeforeTest
    fun ownHome() {
        // Must run before any draft or PDF is written, because they are placed under user.home.
        System.setProperty("user.home", Files.createTempDirectory("invoice-composer").toString())
    }

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    // A paid company with its fiscal address.
    private fun company(): SessionPayload {
        StubServer.start()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "composer${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val companyId = session.companies.single().companyId
        StubServer.markPaid("deca", companyId)
        api.saveInvoiceProfile(session.token!!, companyId, PassengerBillingProfile("Calle Mayor 1", "Teror", "35330", "Las Palmas"))
        return session
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.openComposer() {
        // The button must be both present and enabled before it is clicked.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Nueva factura") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Nueva factura").performClick()
        // Waits for the draft-loading text to disappear, so the fields the test types into are on
        // screen.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Cargando borrador…")).fetchSemanticsNodes().isEmpty() }
    }

    // In «Nueva factura», a service planned from an accepted quote brings the quote's lines and
    // VAT and its customer; a service without a quote adds one line at its sale price.
    @Test
    fun addedServiceBringsItsQuoteOrItsPrice() = runComposeUiTest {
        val session = company()
        val token = session.token!!
        val company = session.companies.single()
        val client = PassengerClient(3, "Colegio Norte", "B35000001", address = "Calle Real 2, Arucas")
        val priced = PassengerService(1, "SRV-1", date = "2026-12-22", clientId = 3, clientName = "Colegio Norte",
            clientTaxId = "B35000001", origin = "Arucas", destination = "Teror", salePrice = 450.0)
        api.saveDesktopOps(token, company.companyId, PassengerOpsData(services = listOf(priced), clients = listOf(client)))
        // With id 0 and expected_revision 0 this saves a new quote. Its single item is 1 × 600_00
        // cents at 700 basis points, which is 600.00 at 7 %.
        val quote = JSONObject().put("action", "save").put("company_id", company.companyId).put("id", 0).put("expected_revision", 0)
            .put("request_id", UUID.randomUUID().toString()).put("data", JSONObject().put("title", "Excursión").put("customer_name", "Colegio Norte")
                .put("customer_tax_id", "B35000001").put("origin", "Teror").put("destination", "Roque Nublo").put("departure_date", "2026-12-28")
                .put("currency", "EUR").put("items", JSONArray().put(JSONObject().put("description", "Autocar al Roque").put("quantity", 1)
                    .put("unit_price_cents", 600_00).put("vat_basis_points", 700).put("price_mode", "net").put("discount_type", "none").put("discount_value", 0))))
        val saved = api.saveIndependentQuote(token, quote).getJSONObject("quote")
        // Acceptance sends the revision returned by the save, so it acts on the quote as stored.
        api.acceptIndependentQuote(token, JSONObject().put("action", "accept").put("company_id", company.companyId).put("id", saved.getLong("id"))
            .put("expected_revision", saved.getLong("revision")).put("request_id", UUID.randomUUID().toString()))
        val data = api.desktopOps(token, company.companyId)
        // Accepting the quote leaves one more service besides SRV-1, and single fails unless there
        // is exactly one.
        val planned = data.services.single { it.id != 1L }
        setContent { BillingPage(api, token, session.account.id, company, data.clients, data.services) }
        openComposer()
        onNodeWithText("Conceptos").performScrollTo().performClick()
        onNodeWithText("Buscar servicio por referencia, cliente o recorrido").performScrollTo().performTextInput(planned.reference)
        // The result is labelled with the planned service's reference and the quote's origin and
        // destination.
        onNodeWithText("${planned.reference} · Teror → Roque Nublo").performScrollTo().performClick()
        waitFor("Servicio añadido con los conceptos e impuestos exactos del presupuesto aceptado.")
        onNodeWithText("Autocar al Roque").assertExists()
        onNodeWithText("Buscar servicio por referencia, cliente o recorrido").performScrollTo().performTextReplacement("SRV-1")
        onNodeWithText("SRV-1 · Arucas → Teror").performScrollTo().performClick()
        waitFor("SRV-1 · 2026-12-22 · Arucas → Teror")
        // The sale price of 450 shows as a line amount with four decimals.
        onNodeWithText("450.0000").assertExists()
        onNodeWithText("Cliente").performScrollTo().performClick()
        // The customer's tax id appears under «Cliente» without having been typed.
        onNodeWithText("B35000001").assertExists()
        onNodeWithText("Guardar borrador").performScrollTo().performClick()
        waitFor("Borrador guardado en este PC")
        val draft = assertNotNull(InvoiceDraftStore().load(session.account.id, company.companyId))
        // Both stored lines carry tax_rate "7.00": the quote line and the line for the priced
        // service.
        assertEquals(listOf("7.00", "7.00"), (0 until 2).map { draft.getJSONArray("lines").getJSONObject(it).getString("tax_rate") })
        // The expected list is sorted but the stored one is read as is, so the draft must keep
        // linked ids in ascending order.
        assertEquals(listOf(1L, planned.id).sorted(), draft.getJSONArray("linked_service_ids").let { ids -> (0 until ids.length()).map { ids.getLong(it) } })
    }

    // A draft saved before later edits is dropped once the edited invoice is issued, so
    // «Nueva factura» does not bring the issued invoice back as a draft.
    @Test
    fun issuedInvoiceDropsItsEarlierDraft() = runComposeUiTest {
        val session = company()
        val company = session.companies.single()
        setContent { BillingPage(api, session.token!!, session.account.id, company, emptyList(), emptyList()) }
        openComposer()
        onNodeWithText("Razón social / cliente *").performScrollTo().performTextInput("Club Teror")
        // The tax id is typed in lowercase.
        onNodeWithText("NIF / CIF *").performScrollTo().performTextInput("b35000002")
        onNodeWithText("Domicilio fiscal del cliente *").performScrollTo().performTextInput("Calle Real 2, Teror")
        onNodeWithText("Conceptos").performScrollTo().performClick()
        onNodeWithText("Concepto 1 *").performScrollTo().performTextInput("Traslado aeropuerto")
        // The draft is saved with 100, and the 120 below exists only on screen when the invoice is
        // issued.
        onNodeWithText("Precio").performScrollTo().performTextReplacement("100")
        onNodeWithText("Guardar borrador").performScrollTo().performClick()
        waitFor("Borrador guardado en este PC")
        onNodeWithText("Precio").performScrollTo().performTextReplacement("120")
        onNodeWithText("Revisar y emitir").performScrollTo().performClick()
        onNodeWithText("Emitir y generar PDF").performClick()
        // Waits for the end of the issued invoice's number, matched as a substring.
        waitFor("-0001 emitida")
        // Issuing removes the stored draft, even though it held the older price.
        assertNull(InvoiceDraftStore().load(session.account.id, company.companyId))
        openComposer()
        // Reopening finds no draft, so the recovered-draft notice is absent.
        onNodeWithText("Borrador recuperado de esta cuenta y empresa.").assertDoesNotExist()
    }
}

/*
 * Drives ServiceQuoteActions and the branding-logo upload against StubServer, with user.home
 * pointed at a temporary folder so the PDF is read back from its Downloads. The test saves a
 * priced service and its client into the desktop operations through DecaApiClient. It then saves
 * and accepts an independent quote, which gives a second, linked service. The actions launch
 * coroutines in the test's own scope, and settle() joins them, so each assertion must come after
 * the action and its settle().
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject

class ServiceQuoteActionsTest {
    // A priced service's «Presupuesto PDF» prepares the preview with its customer and the loaded
    // billing profile, and «Crear PDF» writes the quote with the tax added; a service planned from
    // an accepted quote opens that quote in Presupuestos, and its «Facturar» leaves the quote's
    // invoice draft for «Nueva factura», while a service without one gets no draft. The company's JPG
    // logo is kept and printed; a text file named .png is refused with its message and the logo stays.
    @Test
    fun pricedServiceQuotePdfAndLinkedQuote() = runBlocking {
        // Kept so the finally block can restore it even if the test fails.
        val home = System.getProperty("user.home")
        val temp = Files.createTempDirectory("service-quote").toFile()
        // Set before anything runs, so the export writes under the temporary folder that the file
        // checks read.
        System.setProperty("user.home", temp.path)
        try {
            StubServer.start()
            val api = DecaApiClient()
            val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
                "squote${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
            val company = session.companies.single()
            val token = session.token!!
            StubServer.markPaid("deca", company.companyId)
            val client = PassengerClient(3, "Colegio Norte", "B35000001", address = "Calle Real 2, Arucas")
            // Service 1 carries a salePrice of 450.0 and has no quote behind it.
            val priced = PassengerService(1, "SRV-1", date = "2026-12-22", clientId = 3, clientName = "Colegio Norte", origin = "Arucas", destination = "Teror", salePrice = 450.0)
            // copy replaces only services and clients and keeps the rest of the server's
            // operations as read.
            api.saveDesktopOps(token, company.companyId, api.desktopOps(token, company.companyId).copy(services = listOf(priced), clients = listOf(client)))
            // The customer here is Club Teror, not the service's client, so the invoice draft
            // below shows that it came from this quote.
            val quote = JSONObject().put("action", "save").put("company_id", company.companyId).put("id", 0).put("expected_revision", 0)
                .put("request_id", UUID.randomUUID().toString()).put("data", JSONObject().put("title", "Excursión").put("customer_name", "Club Teror")
                    .put("customer_tax_id", "B35000002").put("origin", "Teror").put("destination", "Roque Nublo").put("departure_date", "2026-12-28")
                    .put("currency", "EUR").put("items", JSONArray().put(JSONObject().put("description", "Autocar").put("quantity", 1)
                        .put("unit_price_cents", 600_00).put("vat_basis_points", 700).put("price_mode", "net").put("discount_type", "none").put("discount_value", 0))))
            val saved = api.saveIndependentQuote(token, quote).getJSONObject("quote")
            // Accepts with the revision that the save returned.
            api.acceptIndependentQuote(token, JSONObject().put("action", "accept").put("company_id", company.companyId).put("id", saved.getLong("id"))
                .put("expected_revision", saved.getLong("revision")).put("request_id", UUID.randomUUID().toString()))
            val data = api.desktopOps(token, company.companyId)
            // The planned service is the one whose id is not 1. single fails unless there is
            // exactly one.
            val linked = data.services.single { it.id != 1L }

            val message = mutableStateOf("")
            // Holds the company id, the account id and the token. The context reads it through a
            // lambda.
            val identity = mutableStateOf(Triple(company.companyId, session.account.id, token))
            // The same data state fills both data slots, and flush and reload do nothing, so the
            // actions see only what the test set up. The scope shares runBlocking's job, so
            // anything launched there becomes a child that settle() can find.
            val ctx = ServicesContext(api, token, session.account.id, company, CoroutineScope(coroutineContext), mutableStateOf(data), mutableStateOf(data),
                mutableStateOf(emptyList()), mutableStateOf(false), { true }, { identity.value }, message, mutableStateOf(false), mutableStateOf(null),
                flush = {}, reload = {}, openScreen = {}, openCanariasForm = {})
            val screen = mutableStateOf("services")
            val actions = ServiceQuoteActions(ctx, session, mutableStateOf(company.companyId), identity, screen)
            // Loops because a joined job may have launched others. It stops only when no child of
            // runBlocking's job is active.
            suspend fun settle() { while (coroutineContext.job.children.any { it.isActive }) coroutineContext.job.children.forEach { it.join() } }

            // The priced service has no linked quote, so quote() fills the preview states checked
            // below.
            actions.quote(data.services.single { it.id == 1L })
            settle()
            assertEquals("Colegio Norte", actions.quoteCustomerPreview.value?.name)
            assertTrue(actions.quoteProfileReadyPreview.value)
            // A 40 × 20 RGB JPG written with ImageIO, which makes a valid image to upload.
            val jpg = File(temp, "logo.jpg").also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            saveServiceBrandingLogo(jpg, api, token, company.companyId)
            val logo = assertNotNull(api.companyDocumentLogo(token, company.companyId))
            val notImage = File(temp, "logo.png").also { it.writeText("Esto no es una imagen") }
            // The .png name is not enough to pass: the upload fails with a DecaApiException
            // carrying the message checked next.
            val refused = assertFailsWith<DecaApiException> { saveServiceBrandingLogo(notImage, api, token, company.companyId) }
            assertEquals("El archivo no es una imagen PNG válida.", refused.message)
            // The refused upload must leave the stored logo byte for byte as it was.
            assertContentEquals(logo, api.companyDocumentLogo(token, company.companyId))
            // The export uses a 21 % tax, so 450 × 1.21 = 544,50 is the amount the PDF text must
            // contain.
            actions.export(actions.quotePreview.value!!, PassengerQuoteOptions(taxRate = 21.0))
            settle()
            // The first page must hold at least one image XObject, which is the printed logo.
            PDDocument.load(File(temp, "Downloads/Presupuesto-SRV-1.pdf")).use { pdf ->
                assertTrue(pdf.getPage(0).resources.xObjectNames.any { pdf.getPage(0).resources.isImageXObject(it) })
            }
            // A finished export clears the preview.
            assertNull(actions.quotePreview.value)
            assertTrue(message.value.startsWith("Presupuesto PDF guardado en Descargas: Presupuesto-SRV-1.pdf"), message.value)
            val text = PDDocument.load(File(temp, "Downloads/Presupuesto-SRV-1.pdf")).use { PDFTextStripper().getText(it) }
            assertTrue("544,50" in text && "Colegio Norte" in text, text)

            // The linked service has a quote, so quote() switches the screen to independent_quotes
            // and sets that quote to open.
            actions.quote(linked)
            settle()
            assertEquals("independent_quotes", screen.value)
            assertEquals(saved.getLong("id"), actions.independentQuoteToOpen.value?.getLong("id"))
            // invoice() returns null for the service without a quote and leaves no draft stored.
            assertNull(actions.invoice(data.services.single { it.id == 1L }))
            assertNull(InvoiceDraftStore().load(session.account.id, company.companyId))
            // For the linked service it returns the service and switches to invoices. It also
            // stores a draft with the quote's customer and the service id in linked_service_ids.
            assertEquals(linked, actions.invoice(linked))
            assertEquals("invoices", screen.value)
            val draft = assertNotNull(InvoiceDraftStore().load(session.account.id, company.companyId))
            assertEquals("Club Teror", draft.getString("customer_name"))
            assertEquals(linked.id, draft.getJSONArray("linked_service_ids").getLong(0))
        } finally {
            // Restored even when an assertion failed, so later tests see the real home directory.
            System.setProperty("user.home", home)
        }
    }
}

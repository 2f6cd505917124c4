/*
 * Drives the quote flow of the passenger module against the stub server, from saving through
 * planning to the invoice draft and PDF. Each test registers its own company with a random tax id
 * and email, so quotes and services of different tests don't mix. Quotes are saved through the
 * customer store and its journal, or straight through the API client. They are then accepted or
 * replanned through independentQuotesAcceptResponse with a QuoteAcceptanceJournal. The checks
 * cover the server's numbering, totals, revisions and planned services, and the invoice draft and
 * PDF built from the stored quote.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.IndependentQuoteCustomerDetails
import es.rentatec.decatransportes.util.IndependentQuoteCustomerStore
import es.rentatec.decatransportes.util.IndependentQuoteJournal
import es.rentatec.decatransportes.util.IndependentQuotePdf
import es.rentatec.decatransportes.util.QuoteAcceptanceJournal
import es.rentatec.decatransportes.ui.independentQuotesAcceptResponse
import kotlinx.coroutines.runBlocking
import es.rentatec.decatransportes.util.independentQuoteNumber
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject

class IndependentQuotesStubTest {
    /**
     * Every test calls the API as its first steps, so the stub server has to be running before
     * each one.
     */
    @BeforeTest
    fun startStubs() = StubServer.start()

    /**
     * Builds a «save» request with a fresh request id each time. Id 0 at expected revision 0
     * creates a quote, and a real id with its current revision edits it. The one item is two
     * coaches at the given unit price net of VAT, with 10 % VAT (1000) and a 5 % discount (500).
     * With 110_00 cents that gives 220.00 − 11.00 = 209.00 before VAT and 229.90 with it. The
     * return date can be left empty or set later than the departure.
     */
    private fun body(companyId: Long, id: Long, revision: Long, customer: String, cents: Long, returning: String = "") = JSONObject()
        .put("action", "save").put("company_id", companyId).put("id", id).put("expected_revision", revision)
        .put("request_id", UUID.randomUUID().toString())
        .put("data", JSONObject().put("title", "Excursión").put("customer_name", customer).put("customer_tax_id", "B35000001")
            .put("customer_email", "").put("customer_phone", "").put("origin", "Teror").put("destination", "Roque Nublo")
            .put("departure_date", "2026-12-20").put("return_date", returning).put("validity_date", "").put("itinerary", " Ida\r\ny vuelta ")
            .put("conditions", "").put("currency", "EUR")
            .put("items", JSONArray().put(JSONObject().put("description", "Autocar 55 plazas").put("quantity", 2)
                .put("unit_price_cents", cents).put("vat_basis_points", 1000).put("price_mode", "net")
                .put("discount_type", "percent").put("discount_value", 500))))

    // A company registered and marked paid through the tests' route: its token and id.
    private fun paidCompany(api: DecaApiClient, mailPrefix: String): Pair<String, Long> {
        // The random tax id and email keep each registration distinct on the shared stub.
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "$mailPrefix${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        // A fresh registration holds exactly one company, and single() fails the test otherwise.
        val companyId = session.companies.single().companyId
        // Until the company is marked paid the quote endpoints refuse it, as the first test checks
        // before its own markPaid.
        StubServer.markPaid("deca", companyId)
        return session.token!! to companyId
    }

    // An «accept» or «replan» request for the quote at the revision it expects, under a new request id.
    private fun workflowRequest(action: String, companyId: Long, quoteId: Long, revision: Long) = JSONObject().put("action", action)
        .put("company_id", companyId).put("id", quoteId).put("expected_revision", revision).put("request_id", UUID.randomUUID().toString())

    // Quotes saved through the journal take consecutive numbers with the server's totals; the
    // address stays on this PC; a stale revision is refused and leaves nothing pending.
    @Test
    fun savedQuotesAreNumberedAndKeepTheirCustomerDetails() {
        val api = DecaApiClient()
        val email = "quotes${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        val companyId = session.companies.single().companyId
        // The company is still unpaid here, so listing its quotes fails with a DecaApiException.
        assertFailsWith<DecaApiException> { api.independentQuotes(session.token!!, companyId) }
        StubServer.markPaid("deca", companyId)
        val token = session.token!!
        // The store goes through this journal for a save in flight and keeps its customer details
        // in a separate folder. The 7 used throughout keys both the store and the journal together
        // with the company id.
        val journal = IndependentQuoteJournal(Files.createTempDirectory("quote-pending"))
        val store = IndependentQuoteCustomerStore(Files.createTempDirectory("quote-customers"), journal)
        // The address and contact person are not part of the body() request; only the store keeps
        // them.
        val details = IndependentQuoteCustomerDetails("Calle Real 2, Arucas", "Marta")
        val first = store.submit(7, body(companyId, 0, 0, "Colegio Norte", 110_00), details) { api.saveIndependentQuote(token, it) }
            .getJSONObject("quote")
        val second = store.submit(7, body(companyId, 0, 0, "Club Teror", 55_00), IndependentQuoteCustomerDetails()) { api.saveIndependentQuote(token, it) }
            .getJSONObject("quote")
        // The server numbers a company's quotes from 1 in the order they are saved.
        assertEquals(listOf(1L, 2L), listOf(independentQuoteNumber(first), independentQuoteNumber(second)))
        // 22_990 cents: 2 × 110.00 = 220.00, minus 5 % = 209.00, plus 10 % VAT = 229.90.
        assertEquals(22_990L, first.getJSONObject("totals").getLong("total_cents"))
        // The store merges the address it keeps into the quote it returns.
        assertEquals("Calle Real 2, Arucas", first.getJSONObject("data").getString("customer_address"))
        val listed = api.independentQuotes(token, companyId).getJSONArray("quotes")
        // Index 1 holds the first quote, so the list puts the newer quote first. decorate adds the
        // locally kept address back onto the data the server lists.
        assertEquals("Calle Real 2, Arucas", store.decorate(7, companyId, listed.getJSONObject(1)).getJSONObject("data").getString("customer_address"))
        // Editing at revision 1 with 120.00 moves the quote to revision 2.
        val edited = store.submit(7, body(companyId, first.getLong("id"), 1, "Colegio Norte", 120_00), details) { api.saveIndependentQuote(token, it) }
        assertEquals(2L, edited.getJSONObject("quote").getLong("revision"))
        // Revision 1 is now stale, so the server refuses this save with a DecaApiException.
        assertFailsWith<DecaApiException> {
            store.submit(7, body(companyId, first.getLong("id"), 1, "Colegio Norte", 130_00), details) { api.saveIndependentQuote(token, it) }
        }
        // The lookup uses the same 7 and company id as the submits above.
        assertNull(journal.load(7, companyId))

        // Accepting plans its service; the accepted quote gives the invoice draft of that service.
        val accept = workflowRequest("accept", companyId, first.getLong("id"), 2)
        // The acceptance journal holds the accept request while it runs and is empty again
        // afterwards.
        val acceptance = QuoteAcceptanceJournal(Files.createTempDirectory("quote-acceptance"))
        // The response function suspends, so runBlocking waits for the accepted quote.
        val accepted = runBlocking { independentQuotesAcceptResponse(false, api, token, accept, acceptance, 7, false, null) }
        // quoteWorkflow reads the workflow state out of the quote JSON, and an accepted quote
        // names its planned service.
        val serviceId = quoteWorkflow(accepted.getJSONObject("quote"))!!.serviceId
        assertNull(acceptance.load(7, companyId))
        // The planned service maps back to the quote that produced it.
        assertEquals(first.getLong("id"), api.quoteForService(token, companyId, serviceId)!!.getLong("id"))
        val draft = api.quoteInvoiceDraft(token, companyId, first.getLong("id"), serviceId)
        assertEquals("Colegio Norte", draft.customerName)
        // 250.80 comes from the edited quote: 2 × 120.00 = 240.00, minus 5 % = 228.00, plus 10 %
        // VAT = 250.80.
        assertEquals("250.80", draft.total)
        assertEquals(listOf(serviceId), draft.linkedServiceIds)
        // The PDF of a quote of three lines (no company logo stored) prints each line with the
        // server's amounts, the customer with the contact person kept on this PC, the dates, the
        // itinerary under its own heading and the conditions, with no schedule nobody entered.
        assertNull(api.companyDocumentLogo(token, companyId))
        // Builds one item. vat is in basis points (1000 = 10 %). discount_value is in basis points
        // for «percent» (500 = 5 %) and in cents for «fixed» (5_00 = 5,00 €).
        fun line(description: String, quantity: Int, cents: Long, vat: Int, mode: String, discount: String, value: Long) = JSONObject()
            .put("description", description).put("quantity", quantity).put("unit_price_cents", cents).put("vat_basis_points", vat)
            .put("price_mode", mode).put("discount_type", discount).put("discount_value", value)
        // Creates a new quote whose return date is two days after departure, with email, phone and
        // conditions filled. The three items below replace body's single line.
        fun threeLines(conditions: String) = body(companyId, 0, 0, "Club Teror", 0, "2026-12-22").apply {
            getJSONObject("data").put("customer_email", "club@example.com").put("customer_phone", "928 000 000").put("conditions", conditions)
                .put("items", JSONArray().put(line("Autocar 55 plazas", 2, 110_00, 1000, "net", "percent", 500))
                    .put(line("Guía acompañante", 1, 60_50, 2100, "gross", "none", 0)).put(line("Peajes", 3, 10_00, 1000, "net", "fixed", 5_00)))
        }
        // This is the company's third saved quote, which is why the file below is named
        // Presupuesto-P3.pdf.
        val several = store.submit(7, threeLines("Pago a 30 días."), details) { api.saveIndependentQuote(token, it) }.getJSONObject("quote")
        val folder = Files.createTempDirectory("quote-pdf").toFile()
        val pdf = IndependentQuotePdf.create(several, "Autocares Ana", "B35123456", null, folder)
        // The quote has to fit on exactly one page.
        val text = PDDocument.load(pdf).use { assertEquals(1, it.numberOfPages); PDFTextStripper().getText(it) }
        assertEquals("Presupuesto-P3.pdf", pdf.name)
        // Guía is 60.50 gross at 21 %, so 50.00 base and 10.50 VAT. Peajes is 3 × 10.00 − 5.00 =
        // 25.00, plus 2.50 VAT = 27.50. Bases add up to 209.00 + 50.00 + 25.00 = 284.00, VAT to
        // 20.90 + 10.50 + 2.50 = 33.90, and the total is 317.90. Dates print day-month-year.
        listOf(
            "Autocar 55 plazas", "229,90 €", "Cantidad: 2 · Unitario: 110,00 € (sin IVA) · IVA: 10 %", "Descuento (5 %): 11,00 €",
            "Guía acompañante", "60,50 €", "Cantidad: 1 · Unitario: 60,50 € (IVA incluido) · IVA: 21 %",
            "Peajes", "27,50 €", "Descuento: 5,00 €", "284,00 €", "33,90 €", "317,90 €",
            "Club Teror", "Calle Real 2, Arucas", "A/A: Marta", "club@example.com", "Tel.: 928 000 000", "20-12-2026", "22-12-2026",
            "ITINERARIO Y SERVICIO", "Ida", "CONDICIONES", "Pago a 30 días.",
        ).forEach { assertTrue(it in text, "$it\n$text") }
        // No schedule was entered, so neither a schedule heading nor day wording may be printed.
        assertTrue("HORARIO" !in text && "jornada" !in text, text)
        // Conditions too long for one page: the writer's message, and no file.
        val long = store.submit(7, threeLines("Condición de prueba. ".repeat(1500)), details) { api.saveIndependentQuote(token, it) }.getJSONObject("quote")
        // The conditions run to 21 × 1500 = 31,500 characters. The writer throws
        // IllegalArgumentException rather than go onto a second page.
        val refused = assertFailsWith<IllegalArgumentException> { IndependentQuotePdf.create(long, "Autocares Ana", "B35123456", null, folder) }
        assertTrue(refused.message!!.startsWith("El contenido no cabe en una sola página A4"), refused.message)
        // The refused attempt wrote no file, so only the earlier PDF is in the folder.
        assertEquals(listOf("Presupuesto-P3.pdf"), folder.list()!!.toList())
    }

    // «Volver a planificar»: once the accepted quote's service is deleted from the operations, the
    // quote may be planned again (with the reason); the replan, through the acceptance journal's check
    // of the same accepted revision, plans the service anew.
    @Test
    fun deletedServiceOfAnAcceptedQuoteIsPlannedAgain() = runBlocking {
        val api = DecaApiClient()
        val (token, companyId) = paidCompany(api, "replan")
        val saved = api.saveIndependentQuote(token, body(companyId, 0, 0, "Colegio Norte", 110_00)).getJSONObject("quote")
        val journal = QuoteAcceptanceJournal(Files.createTempDirectory("quote-replan"))
        fun request(action: String) = workflowRequest(action, companyId, saved.getLong("id"), 1)
        // Accepting revision 1 plans a single service.
        val planned = quoteWorkflow(independentQuotesAcceptResponse(false, api, token, request("accept"), journal, 7, false, saved).getJSONObject("quote"))!!
        val ops = api.desktopOps(token, companyId)
        // Saving the operations without that service deletes it.
        api.saveDesktopOps(token, companyId, ops.copy(services = ops.services.filter { it.id != planned.serviceId }))

        // The company has only one quote, so index 0 is the accepted one.
        val listed = api.independentQuotes(token, companyId).getJSONArray("quotes").getJSONObject(0)
        val deleted = quoteWorkflow(listed)!!
        // With its service gone, the quote allows a replan, and the reason names P0001, the
        // reference the service carries.
        assertTrue(deleted.replanAllowed && !deleted.serviceAvailable && "P0001" in deleted.replanReason, deleted.toString())
        // The replan still expects revision 1, the revision that was accepted.
        val replanned = quoteWorkflow(independentQuotesAcceptResponse(false, api, token, request("replan"), journal, 7, false, listed).getJSONObject("quote"))!!
        // The replanned service gets a new id, and a further replan is no longer offered.
        assertTrue(replanned.serviceAvailable && !replanned.replanAllowed && replanned.serviceId != planned.serviceId)
        // single() shows the deleted service stays deleted; only the new one exists.
        val service = api.desktopOps(token, companyId).services.single()
        assertEquals(listOf(replanned.serviceId, "P0001", PassengerServiceStatus.PLANNED), listOf(service.id, service.reference, service.status))
        assertNull(journal.load(7, companyId))
    }

    // A quote of three days is accepted, through the acceptance journal's check, as one circuit of
    // three planned days sharing its price before VAT; any of its days gives the quote's invoice draft
    // with every day linked and the quote's lines once.
    @Test
    fun quoteOfSeveralDaysIsPlannedAsOneCircuit() = runBlocking {
        val api = DecaApiClient()
        val (token, companyId) = paidCompany(api, "circuit")
        // Departure 2026-12-20 with return 2026-12-22 spans three days.
        val saved = api.saveIndependentQuote(token, body(companyId, 0, 0, "Colegio Norte", 110_00, "2026-12-22")).getJSONObject("quote")
        val accept = workflowRequest("accept", companyId, saved.getLong("id"), 1)
        val journal = QuoteAcceptanceJournal(Files.createTempDirectory("quote-circuit"))
        val workflow = quoteWorkflow(independentQuotesAcceptResponse(false, api, token, accept, journal, 7, false, saved).getJSONObject("quote"))!!
        val days = api.desktopOps(token, companyId).services.sortedBy { it.date }
        assertEquals(workflow.serviceIds.sorted(), days.map { it.id }.sorted())
        assertTrue(days.all { it.tripGroupId == workflow.tripGroupId && it.isCircuitStage && it.tripTotalDays == 3 })
        assertEquals(listOf("2026-12-20", "2026-12-21", "2026-12-22"), days.map { it.date })
        assertEquals(listOf(1, 2, 3), days.map { it.tripDay })
        // The three days share 209.00, which is 2 × 110.00 less 5 %, before the 10 % VAT.
        assertEquals(209.0, days.sumOf { it.salePrice }, 0.001)
        // Any day of the circuit, here the middle one, leads back to the quote.
        assertEquals(saved.getLong("id"), api.quoteForService(token, companyId, days[1].id)!!.getLong("id"))
        val draft = api.quoteInvoiceDraft(token, companyId, saved.getLong("id"), days[1].id)
        // The quote's single item appears once in the draft, not once per day.
        assertEquals(listOf(workflow.tripGroupId, 1L), listOf(draft.tripGroupId, draft.lines.size.toLong()))
        // 229.90 is 209.00 plus 10 % VAT, and the service period runs from the first day to the
        // last.
        assertEquals(listOf("229.90", "2026-12-20", "2026-12-22"), listOf(draft.total, draft.serviceFrom, draft.serviceTo))
        assertEquals(workflow.serviceIds.toSet(), draft.linkedServiceIds.toSet())
    }
}

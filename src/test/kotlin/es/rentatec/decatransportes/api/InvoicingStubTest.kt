/*
 * Issues customer invoices against the stub server through InvoiceRequestJournal.submit, which
 * keeps a request on disk until the server answers it. Each test registers a paid company whose
 * billing profile sets series F2026 to continue at number 41, and builds requests with the draft
 * helper. Payments and their reversal go through InvoicePaymentJournal in the same way. The
 * register CSV is built from the invoices the server lists.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.util.InvoicePaymentJournal
import es.rentatec.decatransportes.util.InvoiceRegisterExport
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import java.nio.file.Files
import java.time.LocalDate
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InvoicingStubTest {
    @BeforeTest
    fun startStubs() = StubServer.start()

    private val api = DecaApiClient()
    /**
     * One journal folder serves the whole class. Entries are looked up by account and company, and
     * each test registers a fresh company.
     */
    private val journal = InvoiceRequestJournal(Files.createTempDirectory("invoice-pending"))

    /**
     * Returns the token, the account id and the company. nextInvoiceNumber 41 makes the first
     * invoice issued F2026-0041.
     */
    private fun company(): Triple<String, Long, CompanyAccess> {
        val email = "billing${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        val company = session.companies.single()
        StubServer.markPaid("deca", company.companyId)
        api.saveInvoiceProfile(session.token!!, company.companyId, PassengerBillingProfile(
            "Calle Mayor 1", "Teror", "35330", "Las Palmas", iban = "ES9121000418450200051332",
            invoiceSeries = "F2026", nextInvoiceNumber = 41, defaultTaxRate = 10.0, numberingReason = "Vengo de otro programa"))
        return Triple(session.token!!, session.account.id, company)
    }

    /**
     * A new invoice with a single line of two airport transfers at price each and 10 % VAT. The
     * draft itself carries zero base and tax and an empty concept, so the totals checked come from
     * the line.
     */
    private fun draft(customer: String, price: String, company: CompanyAccess, profile: PassengerBillingProfile) =
        invoiceWorkspaceRequest(company.companyId, 0, PassengerInvoiceDraft(
            LocalDate.now().toString(), profile.fullAddress, customer, "B35000001", "Calle Real 2, Arucas",
            concept = "", baseAmount = 0.0, taxRate = 0.0), profile.invoiceSeries,
            listOf(InvoiceLine("Traslado aeropuerto", "2", price, taxRate = "10.00")))

    // The profile's numbering goes on from the number set; two issues through the journal
    // give consecutive numbers with the server's totals.
    @Test
    fun issueTwoInvoicesFromTheSavedProfile() {
        val (token, accountId, company) = company()
        val profile = api.invoiceData(token, company.companyId).profile
        assertEquals(41L, profile.nextInvoiceNumber)
        val first = journal.submit(accountId, draft("Colegio Norte", "100.00", company, profile)) { api.createCustomerInvoice(token, company.companyId, it) }
        val second = journal.submit(accountId, draft("Club Teror", "50.00", company, profile)) { api.createCustomerInvoice(token, company.companyId, it) }
        // The number is the series joined to the sequence padded to four digits.
        assertEquals("F2026-0041", first.invoiceNumber)
        assertEquals(42L, second.sequenceNumber)
        // 220.0 = 2 × 100.00 plus 10 % VAT.
        assertEquals(220.0, first.totalAmount)
        // A confirmed issue leaves nothing in the journal.
        assertNull(journal.load(accountId, company.companyId))
        // The server lists the newest invoice first.
        assertEquals(listOf(second.id, first.id), api.invoiceData(token, company.companyId).invoices.map { it.id })
    }

    // An issue whose answer was lost stays journaled; retrying it with the same key gives the
    // same invoice, and another invoice is refused until then.
    @Test
    fun unconfirmedIssueIsRecoveredWithItsKey() {
        val (token, accountId, company) = company()
        val profile = api.invoiceData(token, company.companyId).profile
        val request = draft("Colegio Norte", "100.00", company, profile)
        // The invoice is created on the server, then error() throws as if the answer were lost, so
        // submit fails after the invoice exists.
        val lost = runCatching { journal.submit(accountId, request) { api.createCustomerInvoice(token, company.companyId, it); error("sin respuesta") } }
        assertTrue(lost.isFailure)
        // The failed submit leaves the same request, with its key, in the journal.
        assertEquals(request.key, journal.load(accountId, company.companyId)!!.request.key)
        // While that entry is pending, saving a different request is refused.
        assertFailsWith<IllegalArgumentException> { journal.save(accountId, draft("Otro", "10.00", company, profile)) }
        // Resending the journaled request with its key returns the invoice already made, number
        // 41, and creates no second one.
        val recovered = journal.submit(accountId, journal.load(accountId, company.companyId)!!.request) { api.createCustomerInvoice(token, company.companyId, it) }
        assertEquals(41L, recovered.sequenceNumber)
        assertEquals(1, api.invoiceData(token, company.companyId).invoices.size)
    }

    // A payment is recorded and reversed through its journal; a correction is issued for
    // the difference in its own series; the register lists both invoices.
    @Test
    fun paymentsCorrectionAndRegister() {
        val (token, accountId, company) = company()
        val profile = api.invoiceData(token, company.companyId).profile
        val invoice = journal.submit(accountId, draft("Colegio Norte", "100.00", company, profile)) { api.createCustomerInvoice(token, company.companyId, it) }
        val payments = InvoicePaymentJournal(Files.createTempDirectory("payment-pending"))
        val send = { request: InvoicePaymentRequest -> api.submitInvoicePayment(token, company.companyId, request) }
        // Paying 120.00 against the 220.00 invoice leaves 100.00 owed, so the state is partial.
        val paid = payments.submit(accountId, InvoicePaymentRequest.record(company.companyId, invoice.id, "120.00", LocalDate.now().toString(), "Transferencia", "", ""), send)
        assertEquals("partial", paid.summary.paymentState)
        assertEquals("100.00", paid.summary.remainingAmount)
        // Reversing the one recorded payment puts the invoice back to unpaid.
        val reversed = payments.submit(accountId, InvoicePaymentRequest.reverse(company.companyId, invoice.id, paid.payments.single().id, "Cobro duplicado"), send)
        assertEquals("unpaid", reversed.summary.paymentState)
        // The request builder throws for these arguments before anything is sent.
        assertFailsWith<IllegalArgumentException> { InvoicePaymentRequest.reverse(company.companyId, invoice.id, 1, "no") }

        // −40.00 plus 10 % VAT gives −44.00. R2026 is a separate series that starts at 0001, and
        // the original's issue date is passed for both date arguments.
        val correction = invoiceCorrectionRequest(company.companyId, invoice, LocalDate.now().toString(), "R2026", "-40.00",
            "Un traslado no se hizo", "16", invoice.issueDate, invoice.issueDate)
        val corrective = journal.submit(accountId, correction) { api.createCustomerInvoice(token, company.companyId, it) }
        assertEquals("R2026-0001", corrective.invoiceNumber)
        assertEquals(-44.0, corrective.totalAmount)
        assertEquals(invoice.invoiceNumber, corrective.originalInvoiceNumber)
        val csv = InvoiceRegisterExport.csv(company, api.invoiceData(token, company.companyId).invoices)
        assertTrue(invoice.invoiceNumber in csv && corrective.invoiceNumber in csv)
    }
}

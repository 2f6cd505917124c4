/*
 * Exercises prepaid sheets of a passenger company against the stub server, whose billing side
 * answers unpaid. The first test follows a purchase: begin records it in CreditCheckoutJournal,
 * the URL request is refused, sync and resolve leave it pending, and cancel and resume report the
 * server's state. The second test grants one sheet through the stub. It then follows a document
 * through CreditDocumentJournal from prepare through submit, resubmit and confirm, and shows the
 * next document refused and kept.
 */
package es.rentatec.decatransportes.billing

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.ui.beginCreditCheckout
import es.rentatec.decatransportes.ui.confirmPendingCreditDocument
import es.rentatec.decatransportes.ui.loadCreditDocument
import es.rentatec.decatransportes.ui.prepareCreditDocumentFor
import es.rentatec.decatransportes.ui.submitCreditDocument
import es.rentatec.decatransportes.ui.cancelCreditCheckout
import es.rentatec.decatransportes.ui.createCreditCheckoutUrl
import es.rentatec.decatransportes.ui.creditStatusForCompany
import es.rentatec.decatransportes.ui.loadPendingCreditCheckout
import es.rentatec.decatransportes.ui.resumeCreditCheckout
import es.rentatec.decatransportes.ui.syncCreditCheckout
import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.resolveCreditCheckoutResult
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

// Prepaid sheets against the billing stand-in, which answers unpaid.
class CreditSheetsTest {
    @BeforeTest
    fun startStubs() = StubServer.start()

    private val api = DecaApiClient()

    /**
     * Registers, then logs in again for the token; the company comes from the registration.
     */
    private fun newCompany(): Pair<String, es.rentatec.decatransportes.model.CompanyAccess> {
        val email = "credits${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val company = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
            .companies.single()
        return api.login(email, "clave-segura").token!! to company
    }

    // Balance 0 at the pinned price, checkout refused, the pending purchase stays until a final state.
    @Test
    fun unpaidCreditStatusAndRefusedCheckout() = runBlocking {
        val (token, company) = newCompany()
        // A new unpaid company has no sheets and no credit mode, and cannot buy.
        val status = creditStatusForCompany(api, token, company)
        assertEquals(0 to "none", status.balance to status.effectiveMode)
        assertFalse(status.canPurchase)
        // The packages of 10, 20 and 50 sheets are listed even though buying is not allowed.
        assertEquals(listOf(10, 20, 50), status.packages.map { it.credits })
        val journal = CreditCheckoutJournal(Files.createTempDirectory("credit-journal"))
        // The purchase is written to the journal under 7 before the server is contacted.
        val pending = beginCreditCheckout(journal, 7L, company, "credits_10")
        // The server refuses to open a checkout for this company with 409.
        val refused = assertFailsWith<DecaApiException> { createCreditCheckoutUrl(api, token, company, pending) }
        assertEquals(409, refused.status)
        // The sync finds no final state, so resolve returns false and the journal entry stays.
        assertFalse(resolveCreditCheckoutResult(journal, pending, syncCreditCheckout(api, token, company, pending)))
        assertEquals(pending, loadPendingCreditCheckout(journal, 7L, company))
        // The server never saw this request id, so cancelling it reports not_found.
        assertEquals("not_found", cancelCreditCheckout(api, token, company, pending.requestId).state)
        assertEquals("none", resumeCreditCheckout(api, token, company).state)
    }

    // A test-granted sheet: the credit document is journaled before it is sent, paid once, recovered
    // from the journal without a second charge, and refused once no sheet is left.
    @Test
    fun creditSheetIsJournaledSubmittedAndRecovered() = runBlocking {
        val (token, company) = newCompany()
        // With one granted sheet, exactly one document can be paid.
        StubServer.grantCredits("deca", company.companyId, 1)
        val journal = CreditDocumentJournal(Files.createTempDirectory("credit-documents"))
        val request = CreateDocumentRequest(companyId = company.companyId, driverMembershipId = company.membershipId, matricula = "1234abc",
            fechaServicio = "2026-12-16", empresaContratante = "Colegio Sol", cifContratante = "B12345678", origen = "Madrid",
            destino = "Toledo", tipoServicio = "discrecional", detalleServicio = "")
        // prepare writes the attempt to the journal under 9 before anything is sent.
        val pending = prepareCreditDocumentFor(api, token, 9L, request, false, journal)
        assertEquals(pending, loadCreditDocument(journal, 9L, company))
        // submit records the server's acceptance on the journal entry.
        val sent = submitCreditDocument(api, token, pending, journal)
        assertNotNull(loadCreditDocument(journal, 9L, company)?.accepted)
        // Submitting the same attempt again returns the same document, and the balance of 0 shows
        // only one sheet was spent.
        assertEquals(sent.id, submitCreditDocument(api, token, pending, journal).id)
        assertEquals(0, creditStatusForCompany(api, token, company).balance)
        // Confirming the shown document clears its journal entry.
        confirmPendingCreditDocument(mutableStateOf(loadCreditDocument(journal, 9L, company)), journal, mutableStateOf("new"))
        assertNull(loadCreditDocument(journal, 9L, company))
        val next = prepareCreditDocumentFor(api, token, 9L, request, false, journal)
        // With no sheet left the server answers 402, and the refused attempt stays in the journal.
        assertEquals(402, assertFailsWith<DecaApiException> { submitCreditDocument(api, token, next, journal) }.status)
        assertEquals(next, loadCreditDocument(journal, 9L, company))
    }
}

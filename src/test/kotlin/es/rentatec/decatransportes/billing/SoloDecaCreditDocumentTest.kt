/*
 * Runs the Solo DeCa save path, saveSoloViajerosDocument, against a company on the deca_only plan
 * whose sheets are granted through the stub. Compose state holders play the part of a screen and
 * are shared across calls, so each save sees the pending attempt, the rejection flag and the
 * screen the previous save left. The second test calls confirmCreditDocument and the journal's
 * reject and confirm directly. It shows how an attempt is resent and then closed.
 */
package es.rentatec.decatransportes.billing

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.ui.CreditRecoveryConfirmResult
import es.rentatec.decatransportes.ui.confirmCreditDocument
import es.rentatec.decatransportes.ui.creditStatusForCompany
import es.rentatec.decatransportes.ui.prepareCreditDocumentFor
import es.rentatec.decatransportes.ui.saveSoloViajerosDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.CreditDocumentRejectedException
import es.rentatec.decatransportes.util.PendingCreditDocument
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

// Solo DeCa sheets in credit mode go through the pending-credit-document journal; a sheet the
// company can't pay is refused, kept as a draft, and blocks nothing once it is being edited.
class SoloDecaCreditDocumentTest {
    private val api = DecaApiClient()

    @Test
    fun creditSheetIsSavedThenRefusedWithoutSheetsLeft() = runBlocking {
        // This class has no @BeforeTest, so each test starts the stub itself.
        StubServer.start()
        val email = "solo-sheet${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        val registered = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        // The deca_only plan plus one granted sheet put the company in credit mode, as checked
        // below.
        StubServer.markPaid("deca", registered.companies.single().companyId, "deca_only")
        StubServer.grantCredits("deca", registered.companies.single().companyId, 1)
        // The company used below comes from a login made after markPaid and grantCredits.
        val session = api.login(email, "clave-segura")
        val token = session.token!!
        val company = session.companies.single()
        val journal = CreditDocumentJournal(Files.createTempDirectory("solo-credit-documents"))
        val request = CreateDocumentRequest(companyId = company.companyId, driverMembershipId = company.membershipId, matricula = "1234ABC",
            fechaServicio = "2026-12-16", empresaContratante = "Colegio Sol", cifContratante = "B12345678", origen = "Madrid",
            destino = "Toledo", tipoServicio = "discrecional", detalleServicio = "")
        // save reads and writes these holders, and pending starts empty.
        val pending = mutableStateOf<PendingCreditDocument?>(null)
        val editingRejected = mutableStateOf(false)
        val uncertain = mutableStateOf(false)
        val documents = mutableStateOf<List<DecaDocument>>(emptyList())
        val screen = mutableStateOf("new")
        val status = mutableStateOf<CreditStatus?>(creditStatusForCompany(api, token, company))
        assertEquals("credits", status.value?.effectiveMode)
        // The holders created inline are fresh on each call and go unchecked; the named ones carry
        // state from one save to the next.
        suspend fun save() = saveSoloViajerosDocument(
            company, request, uncertain, mutableStateOf(true), mutableStateOf(false), pending, editingRejected, status, api, token,
            session.account.id, journal, mutableStateOf(""), documents, mutableStateOf(emptyList()), mutableStateOf(""),
            mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), screen, mutableIntStateOf(0),
        )

        // The first save spends the only sheet, switches to the documents screen with the new
        // sheet and keeps the accepted attempt pending.
        save()
        assertEquals(listOf("documents", "1234ABC"), listOf(screen.value, documents.value.single().matricula))
        assertNotNull(pending.value?.accepted)
        assertEquals(0, creditStatusForCompany(api, token, company).balance)

        // The accepted sheet waits in the journal until it is shown, so no other sheet can start.
        screen.value = "new"
        // While an accepted attempt is still pending, a new save throws IllegalStateException.
        assertFailsWith<IllegalStateException> { save() }
        // Recording the acceptance and clearing the holder free the form for the next sheet.
        journal.recordAccepted(pending.value!!)
        pending.value = null

        // No sheet left: the server's proven refusal is journaled, the form stays open to edit it.
        assertFailsWith<CreditDocumentRejectedException> { save() }
        // The refusal message stays on the pending attempt, the form remains on «new», nothing is
        // marked uncertain, and no document is added.
        assertEquals("La empresa no tiene hojas disponibles.", pending.value?.rejected)
        assertEquals("new", screen.value)
        assertFalse(uncertain.value)
        assertEquals(1, documents.value.size)

        // Once editing the refused draft, and paid for, the same data go out as a new attempt.
        editingRejected.value = true
        // A fresh sheet is granted so the new attempt can be paid.
        StubServer.grantCredits("deca", company.companyId, 1)
        save()
        assertEquals(2, documents.value.size)
        // The accepted new attempt replaced the refused one, so the journal holds no rejection.
        assertNull(journal.load(session.account.id, company.companyId)?.rejected)
    }

    // Recovery of an attempt whose outcome was never read: sending it again is answered once;
    // a proven refusal is shown once and then closed.
    @Test
    fun recoveryResendsTheSameAttemptAndClosesARefusal() = runBlocking {
        StubServer.start()
        val email = "solo-recovery${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        // There is no markPaid or grantCredits here, so the first attempt has no sheet to spend.
        api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        val session = api.login(email, "clave-segura")
        val token = session.token!!
        val company = session.companies.single()
        val journal = CreditDocumentJournal(Files.createTempDirectory("solo-credit-recovery"))
        val request = CreateDocumentRequest(companyId = company.companyId, driverMembershipId = company.membershipId, matricula = "5678DEF",
            fechaServicio = "2026-12-16", empresaContratante = "Club Norte", cifContratante = "B87654321", origen = "Burgos",
            destino = "León", tipoServicio = "discrecional", detalleServicio = "")
        val accountId = session.account.id
        val refused = prepareCreditDocumentFor(api, token, accountId, request, false, journal)
        // The server refuses the attempt, and the result carries the message to show.
        val rejection = assertIs<CreditRecoveryConfirmResult.Rejected>(confirmCreditDocument(refused, api, token, journal))
        // The first reject stores the message on the pending entry; the second, once it has been
        // shown, removes the entry.
        journal.reject(accountId, company.companyId, refused.id, rejection.message)
        assertEquals(rejection.message, journal.pending(accountId, company.companyId)?.rejected)
        journal.reject(accountId, company.companyId, refused.id, rejection.message)
        assertNull(journal.pending(accountId, company.companyId))

        StubServer.grantCredits("deca", company.companyId, 1)
        val attempt = prepareCreditDocumentFor(api, token, accountId, request, false, journal)
        // Confirming twice sends the same attempt; both calls return the same document and only
        // one sheet is spent.
        val first = assertIs<CreditRecoveryConfirmResult.Accepted>(confirmCreditDocument(attempt, api, token, journal))
        val again = assertIs<CreditRecoveryConfirmResult.Accepted>(confirmCreditDocument(attempt, api, token, journal))
        assertEquals(first.document.id, again.document.id)
        assertEquals(0, creditStatusForCompany(api, token, company).balance)
        // confirm with the returned document closes the entry.
        journal.confirm(accountId, company.companyId, attempt.id, again.document)
        assertNull(journal.pending(accountId, company.companyId))
    }
}

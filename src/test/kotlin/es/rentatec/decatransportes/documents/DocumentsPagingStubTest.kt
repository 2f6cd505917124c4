/*
 * Runs the document history end to end against StubServer. It registers a paid company, then
 * creates sheets and a new version through DecaApiClient. A refreshed first page is merged with an
 * older shown page through withFirstPage, and fetchMoreDocuments fills the gap between them. The
 * Compose state holders are handed to fetchMoreDocuments, which reads and writes them, so the test
 * checks its results by reading those states afterwards.
 */
package es.rentatec.decatransportes.documents

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.ui.fetchMoreDocuments
import es.rentatec.decatransportes.ui.withFirstPage
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

class DocumentsPagingStubTest {
    // Sheets created through the client, a new version of one, and the history loaded a page
    // at a time and merged newest first, against the stand-in server; the 20-second refresh's first
    // page, 102 sheets newer than the two shown, leaves no sheet out of «Cargar más».
    @Test
    fun createReviseAndPageTheHistory() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        // The random CIF and e-mail keep repeated runs on the same server from colliding with an
        // earlier registration.
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "docs${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        val token = session.token!!
        // The company is marked paid before any sheet is created.
        StubServer.markPaid("deca", company.companyId)
        val request = CreateDocumentRequest(companyId = company.companyId, driverMembershipId = company.membershipId, matricula = "1234abc",
            fechaServicio = "2026-12-20", empresaContratante = "Colegio Norte", cifContratante = "b12345678", origen = "Arucas",
            destino = "Teror", tipoServicio = "Discrecional", detalleServicio = "Excursión")
        // Two sheets are created, and only the id of the first is kept so it can be revised later.
        val first = List(2) { api.createDocument(token, request.copy(destino = "Destino $it")) }.first().id
        // This is the history as first shown, holding the two sheets in a page of up to 100.
        val shown = api.documentsPage(token, company.companyId, 0, 100)
        // 101 sheets plus the revision below make 102 newer than the shown two. That is more than
        // one page of 100, so the refreshed first page cannot reach the shown sheets and leaves a
        // gap.
        repeat(101) { api.createDocument(token, request.copy(destino = "Destino nuevo $it")) }
        val revised = api.createDocument(token, request.copy(replacesDocumentId = first, modificationReason = "Cambio de destino"), notifyStandalone = true)
        assertEquals(2, revised.version)
        assertEquals("queued", revised.documentNotificationStatus)
        // withFirstPage joins the refreshed page of 100 with the two sheets that were shown
        // before.
        val documents = mutableStateOf(withFirstPage(api.documentsPage(token, company.companyId, 0, 100), shown))
        val message = mutableStateOf("")
        val error = mutableStateOf(false)
        val loading = mutableStateOf(true)
        fetchMoreDocuments(Mutex(), company.companyId, documents, api, token, mutableStateOf(company.companyId), message, error, loading)
        val ids = documents.value.map(DecaDocument::id)
        // 2 + 101 + 1 revision = 104 distinct sheets, so this count shows fetchMoreDocuments
        // filled the gap without duplicates.
        assertEquals(104, ids.size)
        assertEquals(ids.sortedDescending(), ids)
        // The revision supersedes the first sheet, which stays in the list but is no longer
        // current.
        assertFalse(documents.value.single { it.id == first }.isCurrent)
        assertFalse(loading.value)
        // loading is set back to true because the call clears it. The second call finds nothing
        // new, reports "No hay más documentos." and leaves the 104 sheets untouched.
        loading.value = true
        fetchMoreDocuments(Mutex(), company.companyId, documents, api, token, mutableStateOf(company.companyId), message, error, loading)
        assertEquals("No hay más documentos." to 104, message.value to documents.value.size)
    }
}

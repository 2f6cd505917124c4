package es.rentatec.decatransportes.documents

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.ui.StandaloneCircuitLauncher
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import es.rentatec.decatransportes.util.StandaloneCircuitJournal
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class StandaloneCircuitLauncherTest {
    private val api = DecaApiClient()
    private val dir = Files.createTempDirectory("standalone-launcher")
    private val accepted = StandaloneCircuitAcceptedStore(dir.resolve("accepted"))
    private val rejected = StandaloneRejectedDraftStore(dir.resolve("rejected"))
    private val journal = StandaloneCircuitJournal(dir.resolve("pending"), accepted, rejected)
    private var issued: DecaDocument? = null

    /** A new company on the stand-in, paid. */
    private fun session(): SessionPayload {
        StubServer.start()
        return api.registerCompany("Ana Pérez", "Circuitos Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "circ${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura").also { StubServer.markPaid("deca", it.companies.single().companyId) }
    }

    private fun ComposeUiTest.launcher(session: SessionPayload, drivers: List<DriverAccess>, reviseDocumentId: Long = 0L) {
        setContent {
            StandaloneCircuitLauncher(api, session.token!!, session.account.id, session.companies.single(), drivers, { doc, _ -> issued = doc },
                reviseDocumentId, acceptedStore = accepted, rejectedStore = rejected, journal = journal)
        }
    }

    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.type(label: String, text: String, index: Int = 0) {
        onAllNodesWithText(label)[index].performScrollTo().performTextClearance()
        onAllNodesWithText(label)[index].performTextInput(text)
    }

    // D7: a circuit whose second day has no destination is not issued (the checks of its new versions and
    // corrections); once the day is complete the sheet is issued.
    @Test
    fun aDayWithoutDestinationIsNotIssued() = runComposeUiTest {
        val session = session()
        val company = session.companies.single()
        launcher(session, listOf(DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", "ana@example.com", true, true)))
        await("Emitir la hoja del circuito")
        listOf("Nombre del circuito" to "Ruta de invierno", "Primer día" to "2026-12-20", "Último día" to "2026-12-21",
            "Contratante" to "Colegio Norte", "CIF/NIF del contratante" to "B12345678", "Matrícula de todos los días" to "1234ABC").forEach { (label, text) -> type(label, text) }
        onNodeWithText("Conductor").performClick()
        onNodeWithText("Ana Pérez").performClick()
        onNodeWithText("Preparar las jornadas").performClick()
        type("Origen", "Arucas"); type("Destino", "Teror"); type("Origen", "Teror", 1)
        onNodeWithText("Emitir la hoja del circuito").performScrollTo().performClick()
        await("Completa los datos del recorrido 2.")
        assertNull(journal.load(session.account.id, company.companyId, company.membershipId))
        assertTrue(rejected.listOpen(session.account.id, company.companyId, company.membershipId).isEmpty())

        type("Destino", "Moya", 1)
        onNodeWithText("Emitir la hoja del circuito").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { issued != null }
    }
}

/*
 * Registers a fresh paid company on the stub server and stores one client through saveDesktopOps.
 * It then renders ClientBillingDetailsDialog wired to the client's real load and save calls. The
 * test picks a recipient, saves, waits for the confirmation text and reads the details back from
 * the server.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ClientBillingDialogTest {
    // «Datos fiscales» opens the card loaded from the server; the recipient chosen in the form
    // is saved with the card's revision.
    @Test
    fun fiscalCardSavesTheChosenRecipient() = runComposeUiTest {
        StubServer.start()
        val api = DecaApiClient()
        // A random tax id and e-mail give each run a company that the shared stub server has not
        // seen before.
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "cardui${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val token = session.token!!
        val companyId = session.companies.single().companyId
        StubServer.markPaid("deca", companyId)
        val client = PassengerClient(1, "Ana García López", "12345678Z", address = "Calle Real 2")
        api.saveDesktopOps(token, companyId, PassengerOpsData(clients = listOf(client)))
        setContent {
            ClientBillingDetailsDialog(
                client = client,
                onDismiss = {},
                onLoad = { api.clientBillingDetails(token, companyId, client.id) },
                onSave = { current, details -> api.saveClientBillingDetails(token, current, details ?: current.details) },
            )
        }
        // Waits up to 10 s for the option to be rendered before clicking it.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Particular")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Particular").performClick()
        onNodeWithText("Guardar ficha").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Ficha fiscal guardada.")).fetchSemanticsNodes().isNotEmpty() }
        // Choosing «Particular» is stored as recipient type "individual".
        assertEquals("individual", api.clientBillingDetails(token, companyId, client.id).details.recipientType)
    }
}

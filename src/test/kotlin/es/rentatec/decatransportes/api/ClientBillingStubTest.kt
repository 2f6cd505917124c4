/*
 * Runs against the local stub servers. It registers a company with a random tax id and email so
 * reruns do not collide, marks it paid, and stores one client through saveDesktopOps. It then
 * walks the client's billing card through a blank read, a save, a stale save, a tax id change and
 * a resave.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ClientBillingStubTest {
    private val api = DecaApiClient()

    // The client card is saved against its revision and the client's tax id; a stale revision
    // is refused, and a changed tax id shows as an identity change until the card is saved again.
    @Test
    fun clientCardChecksRevisionAndTaxId() {
        StubServer.start()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "card${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val token = session.token!!
        val companyId = session.companies.single().companyId
        StubServer.markPaid("deca", companyId)
        val client = PassengerClient(1, "Ayuntamiento de Teror", "P3502600A", address = "Plaza del Pino 1")
        // last_id is kept and passed back when the later saveDesktopOps call changes the client's
        // tax id.
        val lastId = api.saveDesktopOps(token, companyId, PassengerOpsData(clients = listOf(client))).getLong("last_id")

        val blank = api.clientBillingDetails(token, companyId, client.id)
        // A card that was never saved reads with an empty revision.
        assertEquals("", blank.revision)
        val address = ClientBillingAddress("Plaza del Pino 1", "35330", "Teror", "Las Palmas")
        val details = ClientBillingDetails("public", ClientBillingParty(address = address),
            clientBillingCenters.associate { (key, _) -> key to ClientBillingCenter("L01350260", address) })
        assertEquals(null, clientBillingDetailsError(details))
        val saved = api.saveClientBillingDetails(token, blank, details)
        // A saved revision is 64 characters long, and all three centers count as complete.
        assertEquals(64, saved.revision.length)
        assertEquals(3, saved.details.centers.count { (key, center) -> clientBillingCenterComplete(key, center) })

        // Saving again from the blank read reuses its old revision, so the server answers 409.
        val stale = assertFailsWith<DecaApiException> { api.saveClientBillingDetails(token, blank, details) }
        assertEquals(409, stale.status)

        api.saveDesktopOps(token, companyId, PassengerOpsData(clients = listOf(client.copy(taxId = "P3502601B")), lastId = lastId))
        val moved = api.clientBillingDetails(token, companyId, client.id)
        assertTrue(moved.identityChanged)
        // After the tax id change, the earlier saved read is refused as well. Only the fresh read
        // saves, and that save clears identityChanged.
        assertFailsWith<DecaApiException> { api.saveClientBillingDetails(token, saved, details) }
        assertTrue(!api.saveClientBillingDetails(token, moved, details).identityChanged)
    }
}

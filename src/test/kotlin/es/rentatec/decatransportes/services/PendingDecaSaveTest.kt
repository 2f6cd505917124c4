/*
 * Runs onSaveService for a freshly registered, paid company on StubServer. The ServicesContext's
 * flush writes opsData to the server and then copies it into lastSaved. The first save defers the
 * DeCA through pendingConfirmation and is checked against the server's read-back. The second save
 * runs with flush forced to throw, and must reach the reviewConflict callback.
 */
package es.rentatec.decatransportes.services

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.ServicesContext
import es.rentatec.decatransportes.ui.onSaveService
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

// A service confirmed with its DeCA left pending is read back from the server, confirmed and
// without a sheet; when the save fails after the write, the snapshot is put under review.
class PendingDecaSaveTest {
    @Test
    fun serviceConfirmedWithItsDecaPendingIsReadBack() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        // A random eight-digit number makes the company name, tax id and e-mail differ between
        // runs against the same server.
        val n = Random.nextInt(10_000_000, 99_999_999)
        val token = api.registerCompany("Ana Pérez", "Autocares Ana $n", "B$n", "ana$n@example.com", "clave-segura").token!!
        val companyId = api.me(token).companies.single().companyId
        // desktopOps answers 402 for an unpaid company, as ServicesStubTest checks, so the company
        // is marked paid before any snapshot is read.
        StubServer.markPaid("deca", companyId)
        api.acceptLegal(token, companyId)
        val session = api.me(token)
        val company = session.companies.single()
        val data = api.desktopOps(token, companyId)
        val opsData = mutableStateOf(data)
        val lastSaved = mutableStateOf(data)
        // Captured by flush: once this is true, check throws IllegalStateException with «Sin
        // conexión.» before anything is written.
        var offline = false
        var reviewed = false
        val ctx = ServicesContext(
            api, token, session.account.id, company, CoroutineScope(coroutineContext), opsData, lastSaved,
            mutableStateOf(listOf(DriverAccess(company.membershipId, "Ana Pérez", "12345678Z", "ana$n@example.com", true, true))),
            mutableStateOf(false), { true }, { Triple(companyId, session.account.id, token) },
            mutableStateOf(""), mutableStateOf(false), mutableStateOf(null),
            flush = { check(!offline) { "Sin conexión." }; api.saveDesktopOps(token, companyId, opsData.value); lastSaved.value = opsData.value },
            reload = {}, openScreen = {}, openCanariasForm = {}, reviewConflict = { reviewed = true },
        )
        // onSaveService launches its work on the scope built from this runBlocking context.
        // Joining the context job's children, and looping until none is active, also waits for
        // jobs started while others ran.
        suspend fun settle() { while (coroutineContext.job.children.any { it.isActive }) coroutineContext.job.children.forEach { it.join() } }
        val service = PassengerService(id = 0L, date = "2026-12-20", clientName = "Colegio Sol", clientTaxId = "B12345678", origin = "Arucas",
            destination = "Teror", vehiclePlate = "1234ABC", driverMembershipId = company.membershipId, status = PassengerServiceStatus.CONFIRMED)
        onSaveService(ctx, service)
        ctx.pendingConfirmation.value!!.defer()
        settle()
        val saved = api.desktopOps(token, companyId).services.single()
        assertTrue(ctx.message.value.startsWith("Servicio confirmado con el DeCA pendiente"), ctx.message.value)
        // A decaDocumentId of 0 is the sheet left unlinked. Comparing both fields as one pair
        // reports them together on failure.
        assertEquals(PassengerServiceStatus.CONFIRMED to 0L, saved.status to saved.decaDocumentId)
        assertEquals(saved, opsData.value.services.single())
        assertFalse(reviewed)

        offline = true
        onSaveService(ctx, saved.copy(destination = "Moya"))
        settle()
        assertTrue(reviewed && ctx.error.value && ctx.message.value.startsWith("No se pudo comprobar el guardado"), ctx.message.value)
    }
}

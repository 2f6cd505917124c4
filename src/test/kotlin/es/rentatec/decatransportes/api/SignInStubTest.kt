package es.rentatec.decatransportes.api

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.ui.SecureUrlLoader
import es.rentatec.decatransportes.ui.syncAndFetchSession
import kotlinx.coroutines.runBlocking

import es.rentatec.decatransportes.StubServer
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Sign-in and start of both modules through the program's API clients, against the stand-in servers.
class SignInStubTest {
    @BeforeTest
    fun startStubs() = StubServer.start()

    private fun taxId() = "b" + Random.nextInt(10_000_000, 99_999_999)
    private fun email() = "owner${Random.nextInt(1, Int.MAX_VALUE)}@example.com"

    // S2, S4: a new Viajeros company signs in again, restores its session, accepts the conditions, logs out.
    @Test
    fun viajerosRegisterLoginMeLegalLogout() {
        val api = DecaApiClient()
        val email = email()
        val company = api.registerCompany("Ana Pérez", "Autocares Ana", taxId(), email, "clave-segura").companies.single()
        assertEquals("owner", company.role)
        assertFalse(company.legalOk)
        val token = api.login(" $email ", "clave-segura").token!!
        val restored = api.me(token)
        assertNull(restored.token)
        assertEquals(email, restored.account.email)
        assertEquals(company.companyId, restored.companies.single().companyId)
        api.acceptLegal(token, company.companyId)
        assertTrue(api.me(token).companies.single().legalOk)
        api.logout(token)
        assertEquals(401, assertFailsWith<DecaApiException> { api.me(token) }.status)
        val wrong = assertFailsWith<DecaApiException> { api.login(email, "otra-clave") }
        assertEquals(401 to "invalid_credentials", wrong.status to wrong.code)
    }

    // S3: a new Mercancías company signs in again and restores its session.
    @Test
    fun mercanciasRegisterLoginMe() {
        val api = TruckApiClient()
        val email = email()
        val registered = api.registerCompany("Luis Gil", "Transportes Gil", taxId(), email, "clave-segura")
        val token = api.login(email, "clave-segura").token!!
        val restored = api.me(token)
        assertEquals(email, restored.account.email)
        assertEquals(registered.companies.single().companyId, restored.companies.single().companyId)
        assertFalse(restored.companies.single().subscriptionActive)
    }

    // B1: a registered company is unpaid and its checkout is refused; only a test can mark it paid.
    @Test
    fun subscriptionGateOpensOnlyWhenATestMarksThePayment() {
        val api = DecaApiClient()
        val session = api.registerCompany("Eva Ruiz", "Viajes Eva", taxId(), email(), "clave-segura")
        val company = session.companies.single()
        assertFalse(company.access.allows("drivers"))
        assertTrue(company.access.allows("documents"))
        val refused = assertFailsWith<DecaApiException> { api.createCheckoutUrl(session.token!!, company.companyId, "monthly") }
        assertEquals(409, refused.status)
        // The refresh after a payment window syncs and still reads the company unpaid.
        assertFalse(runBlocking { syncAndFetchSession(true, api, session.token!!, company) }.companies.single().subscriptionActive)
        StubServer.markPaid("deca", company.companyId)
        val paid = api.me(session.token!!).companies.single()
        assertTrue(paid.access.allows("drivers"))
        val portal = mutableStateOf<String?>(null)
        runBlocking { SecureUrlLoader(api, session.token!!, paid, portal).run() }
        assertTrue(portal.value!!.startsWith("https://billing.stripe.com/"))
    }
}

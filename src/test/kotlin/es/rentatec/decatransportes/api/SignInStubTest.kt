package es.rentatec.decatransportes.api

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.ui.SecureUrlLoader
import es.rentatec.decatransportes.ui.syncAndFetchSession
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URL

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

    // A new Viajeros company signs in again, restores its session, accepts the conditions, logs out.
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

    // A new Mercancías company signs in again and restores its session.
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

    // A registered company is unpaid; its plans are on sale, but the checkout page never
    // returns success and the sync after the payment window still reads it unpaid; the portal opens
    // in the secure window; only a test can mark it paid, and a paid company buys no plan.
    @Test
    fun subscriptionGateOpensOnlyWhenATestMarksThePayment() {
        val api = DecaApiClient()
        val session = api.registerCompany("Eva Ruiz", "Viajes Eva", taxId(), email(), "clave-segura")
        val token = session.token!!
        val company = session.companies.single()
        assertFalse(company.access.allows("drivers"))
        assertTrue(company.access.allows("documents"))
        val catalog = api.billingCatalog(token, company.companyId)
        assertTrue(catalog.canBuy("monthly") && catalog.canBuy("deca_yearly"))
        val checkout = api.createCheckoutUrl(token, company.companyId, "yearly")
        val page = (URL(checkout).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }
        assertTrue("no se puede completar" in page && "Viajes Eva" in page && "status=success" !in page, page)
        assertEquals(422, assertFailsWith<DecaApiException> { api.createCheckoutUrl(token, company.companyId, "gold") }.status)
        assertFalse(runBlocking { syncAndFetchSession(true, api, token, company) }.companies.single().subscriptionActive)
        val portal = mutableStateOf<String?>(null)
        runBlocking { SecureUrlLoader(api, token, company, portal).run() }
        assertTrue(portal.value!!.startsWith("https://billing.stripe.com/p/session/"))
        StubServer.markPaid("deca", company.companyId)
        val paid = api.me(token).companies.single()
        assertTrue(paid.access.allows("drivers"))
        assertFalse(api.billingCatalog(token, company.companyId).canBuy("monthly"))
        assertEquals(409, assertFailsWith<DecaApiException> { api.createCheckoutUrl(token, company.companyId, "monthly") }.status)
    }
}

/*
 * Tests the two functions that keep and restore the Viajeros session in SessionStore.
 * acceptSession stores the token and the trimmed email, clears the error and publishes the
 * session. restoreViajerosSession reads the stored token, hands it to the supplied fetch, and
 * decides from the failure whether the token stays. The store is shared with the real app, so the
 * test captures it and restores it after each test.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.Account
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ViajerosSessionTest {
    /**
     * A fixed session whose token "tok-1" is checked in the store after acceptance.
     */
    private val signedIn = SessionPayload("tok-1", Account(1, "ana@example.es", "Ana"), emptyList())

    // The store is the user's own preferences: what the tests change is put back afterwards.
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)
    private val keptEmail = SessionStore.email()

    @AfterTest
    fun putBackStore() {
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
        SessionStore.saveEmail(keptEmail)
    }

    // The session of a sign-in is kept, and the next start restores it with the me fetch.
    @Test
    fun acceptedSessionIsStoredAndRestoredSilently() = runBlocking {
        // The error starts non-null to prove that acceptSession clears it.
        val error = mutableStateOf<String?>("Contraseña incorrecta")
        val token = mutableStateOf<String?>(null)
        val session = mutableStateOf<SessionPayload?>(null)
        acceptSession(error, token, session, " ana@example.es ", signedIn)
        assertEquals("tok-1", SessionStore.token(ProductModule.VIAJEROS))
        assertEquals("ana@example.es", SessionStore.email())
        assertNull(error.value)
        assertEquals(signedIn, session.value)
        // me answers without the token; the restored session carries the stored one.
        val restored = restoreViajerosSession(error) { saved -> assertEquals("tok-1", saved); signedIn.copy(token = null) }
        assertEquals(signedIn, restored)
    }

    @Test
    fun onlyUnauthorizedDropsTheStoredToken() = runBlocking {
        SessionStore.saveToken(ProductModule.VIAJEROS, "tok-2")
        val error = mutableStateOf<String?>(null)
        // A 503 failure returns no session. It keeps the stored token and shows the server's
        // message.
        assertNull(restoreViajerosSession(error) { throw DecaApiException("server_error", "Servidor no disponible", 503) })
        assertEquals("tok-2", SessionStore.token(ProductModule.VIAJEROS))
        assertEquals("Servidor no disponible", error.value)
        // Only the unauthorized 401 failure removes the stored token.
        assertNull(restoreViajerosSession(error) { throw DecaApiException("unauthorized", "Sesión caducada", 401) })
        assertNull(SessionStore.token(ProductModule.VIAJEROS))
    }
}

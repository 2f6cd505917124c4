/*
 * Runs ViajerosEntry in a Compose UI test against the server StubServer starts. Success is
 * detected through SessionStore, by waiting until a Viajeros token is saved, rather than through
 * screen text. Each test begins signed out. The user's own token and email are captured when the
 * instance is created and put back after each test, so running the suite leaves the stored session
 * as it was.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SessionStore
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

// Through the entry screen against the stand-in server: registration with consent, sign-in, the server's refusal.
@OptIn(ExperimentalTestApi::class)
class ViajerosEntryTest {
    /**
     * These are read at construction, before signedOut clears the store.
     */
    private val keptToken = SessionStore.token(ProductModule.VIAJEROS)
    private val keptEmail = SessionStore.email()
    /**
     * A random address keeps each run's company new on the server.
     */
    private val email = "entry${Random.nextInt(1, Int.MAX_VALUE)}@example.com"

    @BeforeTest
    fun signedOut() {
        StubServer.start()
        SessionStore.clearToken(ProductModule.VIAJEROS)
        // Blanking the email as well as the token makes the screen open signed out and without a
        // remembered address.
        SessionStore.saveEmail("")
    }

    @AfterTest
    fun putBackStore() {
        // If there was no token before, the store is cleared instead of left with the test's
        // token.
        keptToken?.let { SessionStore.saveToken(ProductModule.VIAJEROS, it) } ?: SessionStore.clearToken(ProductModule.VIAJEROS)
        SessionStore.saveEmail(keptEmail)
    }

    @Test
    fun registrationWithConsentSignsTheCompanyIn() = runComposeUiTest {
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        // The screen loads asynchronously, so the test waits for the link before clicking.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Registrar una empresa nueva").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Registrar una empresa nueva").performClick()
        onNodeWithText("Nombre y apellidos").performTextInput("Eva Gil")
        onNodeWithText("Empresa").performTextInput("Autocares Gil")
        onNodeWithText("NIF/CIF").performTextInput("b" + Random.nextInt(10_000_000, 99_999_999))
        onNodeWithText("Correo electrónico").performTextInput(email)
        onNodeWithText("Contraseña").performTextInput("clave-segura")
        // onNode requires exactly one toggleable node, the consent control. It is scrolled into
        // view before the click because the form can run past the visible area.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("Crear empresa").performScrollTo().performClick()
        // A saved token is the sign that registration also signed the company in.
        waitUntil(timeoutMillis = 10_000) { SessionStore.token(ProductModule.VIAJEROS) != null }
        assertEquals(email, SessionStore.email())
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndTheRightOneSignsIn() = runComposeUiTest {
        // The company is registered through the API, so only sign-in goes through the screen.
        DecaApiClient().registerCompany("Eva Gil", "Autocares Gil", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        setContent { DeCaTheme { ViajerosEntry(onBackToChooser = {}) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Entrar").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Correo electrónico").performTextInput(email)
        onNodeWithText("Contraseña").performTextInput("otra-clave")
        onNodeWithText("Entrar").performClick()
        // The screen shows the server's message text for the refused password.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Correo o contraseña incorrectos.").fetchSemanticsNodes().isNotEmpty() }
        // Replacing the text, rather than typing into the field, removes the wrong password before
        // the second attempt.
        onNodeWithText("Contraseña").performTextReplacement("clave-segura")
        onNodeWithText("Entrar").performClick()
        waitUntil(timeoutMillis = 10_000) { SessionStore.token(ProductModule.VIAJEROS) != null }
    }
}

/*
 * Switches the app between production and two isolated test environments, chosen by environment
 * variables, and guards network calls while a test environment is on. Each endpoint property
 * checks the FACe sandbox first, then general preproduction, and otherwise uses production.
 * initialize must succeed before URL checks or server verification, and both of those call it.
 * verifyServer probes the server and records a timestamp that verifiedIsolatedInstallation trusts
 * for 30 seconds. When neither variable is "1", every guard returns at once.
 */
package es.rentatec.decatransportes.util

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

object FiscalTestRuntime {
    /**
     * Setting only the FACe flag still enables the runtime, but initialize then refuses to
     * proceed.
     */
    private val faceSandbox = System.getenv("RENTATEC_FACE_SANDBOX") == "1"
    private val fiscalPreproduction = System.getenv("RENTATEC_FISCAL_PREPRODUCTION") == "1"
    val enabled = fiscalPreproduction || faceSandbox
    const val TEST_BASE = "https://fleet-portal.example/fiscal-pruebas/deca/api/"
    const val ENVIRONMENT = "fiscal-preproduction-isolated"
    const val HEADER = "X-RentaTec-Environment"
    private const val FACE_TEST_BASE = "https://fleet-portal.example/fiscal-face-pruebas/deca/api/"
    private const val FACE_ENVIRONMENT = "fiscal-face-preproduction-isolated"
    /**
     * Only these script names, placed directly under the test API prefix, pass permittedTestUrl.
     */
    private val endpoints = setOf(
        "fiscal_test_environment.php", "legal.php", "login.php", "me.php", "logout.php",
        "invoices_verifactu.php", "billing_company.php", "invoice_payments.php", "directory.php",
        "desktop_ops.php", "company_branding.php", "company_document_branding.php",
        "service_branding.php", "face_submissions.php"
    )

    /**
     * These are volatile because verifiedIsolatedInstallation reads both fields without the lock
     * that initialize and verifyServer hold.
     */
    @Volatile private var initialized = false
    @Volatile private var verifiedAt = 0L

    val preferenceNode: String
        get() = when {
            faceSandbox -> "es/rentatec/fiscal-face-preproduction"
            enabled -> "es/rentatec/fiscal-preproduction"
            else -> "es/rentatec/decatransportes"
        }
    val apiBase: String
        get() = when {
            faceSandbox -> FACE_TEST_BASE
            enabled -> TEST_BASE
            else -> "https://fleet-portal.example/deca/api/"
        }
    val rootApiBase: String
        get() = when {
            faceSandbox -> "https://fleet-portal.example/fiscal-face-pruebas/api/"
            enabled -> "https://fleet-portal.example/fiscal-pruebas/api/"
            else -> "https://fleet-portal.example/api/"
        }
    val webBase: String
        get() = when {
            faceSandbox -> "https://fleet-portal.example/fiscal-face-pruebas/deca/"
            enabled -> "https://fleet-portal.example/fiscal-pruebas/deca/"
            else -> "https://fleet-portal.example/deca/"
        }
    private val expectedEnvironment: String
        get() = if (faceSandbox) FACE_ENVIRONMENT else ENVIRONMENT

    /**
     * True only within 30 seconds (30_000_000_000 ns) of the last successful verifyServer. A
     * verifiedAt of 0 means no verification has happened yet.
     */
    internal val verifiedIsolatedInstallation: Boolean
        get() = enabled && initialized && verifiedAt > 0L &&
            System.nanoTime() - verifiedAt < 30_000_000_000L

    @Synchronized
    fun initialize() {
        // initialized is set only after every check passes, so a failed call leaves it false and
        // the next call repeats all checks.
        if (!enabled || initialized) return
        require(!faceSandbox || fiscalPreproduction) {
            "El ensayo FACe requiere activar el entorno fiscal de preproducción."
        }
        val configured = System.getenv("RENTATEC_FISCAL_TEST_HOME").orEmpty()
        require(configured.isNotBlank()) {
            "El entorno de pruebas fiscales necesita una carpeta de datos propia configurada por el operador."
        }
        val home = Path.of(configured).toAbsolutePath().normalize()
        // Both app data folders must resolve inside the test home. For example, with home /t, a
        // folder /t/local passes and /other fails.
        listOf("APPDATA", "LOCALAPPDATA").forEach { property ->
            val dir = System.getenv(property).orEmpty()
            require(dir.isNotBlank() &&
                Path.of(dir).toAbsolutePath().normalize().startsWith(home)) {
                "Las carpetas de datos del entorno de pruebas deben estar dentro de su carpeta aislada."
            }
        }
        Files.createDirectories(home)
        // Later reads of user.home in this process now point into the isolated folder.
        System.setProperty("user.home", home.toString())
        initialized = true
    }

    /**
     * The path must equal the prefix plus one listed name, so the prefix plus "x/login.php" fails.
     * The query is not part of rawPath and is not examined. Any parse error gives false.
     */
    internal fun permittedTestUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        val prefix = if (faceSandbox) "/fiscal-face-pruebas/deca/api/" else "/fiscal-pruebas/deca/api/"
        uri.scheme == "https" && uri.host == "fleet-portal.example" && uri.port == -1 &&
            uri.userInfo == null && uri.fragment == null && uri.rawPath.startsWith(prefix) &&
            uri.rawPath.removePrefix(prefix) in endpoints
    }.getOrDefault(false)

    fun requireAllowedUrl(value: String) {
        if (!enabled) return
        // initialize runs first, so a misconfigured test home fails before any URL is judged.
        initialize()
        check(permittedTestUrl(value)) {
            "Esta acción no está disponible en el entorno de pruebas fiscales."
        }
    }

    @Synchronized
    fun verifyServer() {
        if (!enabled) return
        initialize()
        val now = System.nanoTime()
        // Skips the network probe when a success was recorded less than 30 seconds ago.
        if (verifiedAt > 0L && now - verifiedAt < 30_000_000_000L) return
        val connection = URI("${apiBase}fiscal_test_environment.php")
            .toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // With redirects off, a 3xx answer fails the 200 check instead of being followed to
            // another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            check(connection.responseCode == 200 && connection.getHeaderField(HEADER) == expectedEnvironment) {
                "El servidor de pruebas fiscales aún no está preparado. Instala y comprueba el paquete del VPS; no se ha enviado tu contraseña."
            }
            // Lee un byte más del límite para detectar respuestas demasiado grandes.
            val bytes = connection.inputStream.use { input -> input.readNBytes(16_385) }
            // A body of exactly 16,384 bytes is accepted. Reading 16,385 bytes means the body was
            // larger, and the check fails.
            check(bytes.size <= 16_384)
            val body = JSONObject(bytes.toString(Charsets.UTF_8))
            check(body.opt("ok") == true && body.opt("environment") == expectedEnvironment) {
                "No se ha confirmado el entorno aislado de pruebas."
            }
            // Recorded only after the status, the header and the body all confirm the expected
            // environment.
            verifiedAt = now
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks a single response header against the expected environment; it calls neither
     * initialize nor verifyServer.
     */
    fun requireResponseEnvironment(connection: HttpURLConnection) {
        if (!enabled) return
        check(connection.getHeaderField(HEADER) == expectedEnvironment) {
            "La respuesta no corresponde al entorno de pruebas. Se conserva cualquier envío pendiente."
        }
    }
}

/*
 * Runs two checks. The first registers a paid company, makes a PKCS12 keystore with the JDK
 * keytool, and drives loadFiscalSetup and submitFiscalSetupResult against the stub server through
 * the inactive, active and replaced states. The second uses VerifactuOperationJournal alone, with
 * lambdas in place of the sender, to follow an operation whose send failed.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.api.VerifactuAction
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FiscalSetupStubTest {
    // The owner activates VERI*FACTU with a keytool-made .p12 and its password through the
    // dialog's save; a wrong password is refused by the server and the activation stays as it was.
    @Test
    fun activateAndReplaceCertificate() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "fiscal${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        StubServer.markPaid("deca", company.companyId)
        val p12 = File(Files.createTempDirectory("fiscal-setup").toFile(), "empresa.p12")
        // The subject's SERIALNUMBER is the company's own tax id, and the store password is the
        // one given on each correct submit below.
        val keytool = ProcessBuilder("keytool", "-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=AUTOCARES ANA, SERIALNUMBER=${company.taxId}", "-validity", "365", "-storetype", "PKCS12",
            "-keystore", p12.path, "-storepass", "clave-p12").inheritIO().start()
        // waitFor blocks until keytool has written the keystore, and its exit code must be 0.
        assertEquals(0, keytool.waitFor())
        val access = api.fiscalSetup(session.token!!, company.companyId, company.taxId)

        val inactive = loadFiscalSetup(access)
        assertEquals("Sin activar", fiscalSetupStatusLabel(inactive))
        val active = submitFiscalSetupResult(p12, company, access, inactive, "clave-p12".toCharArray())
        assertEquals("VERI*FACTU activo", fiscalSetupStatusLabel(active))
        // The certificate fingerprint comes back as 64 characters.
        assertEquals(64, active.certificate!!.fingerprint.length)

        // A wrong password throws, and the replacement below still starts from the active state.
        assertFailsWith<Exception> { submitFiscalSetupResult(p12, company, access, active, "otra".toCharArray()) }
        val replaced = submitFiscalSetupResult(p12, company, access, active, "clave-p12".toCharArray())
        assertTrue(replaced.revision > active.revision)
    }

    // An operation whose answer was lost stays journaled with its key; another operation on the
    // invoice is refused until the same one is sent again, which clears the journal.
    @Test
    fun journaledOperationIsRecoveredWithItsKey() {
        val journal = VerifactuOperationJournal(Files.createTempDirectory("verifactu-pending"))
        val retry = PendingVerifactuOperation.create(7, 31, 5, VerifactuAction.RETRY, "Respuesta perdida")
        // The sender's IOException reaches the caller, yet the operation stays in the journal.
        assertFailsWith<IOException> { journal.submit(1, retry) { throw IOException("sin conexión") } }
        // Lookup uses the submit's first argument and the operation's first two, and the entry it
        // keeps is marked uncertain.
        assertNotNull(journal.load(1, 7, 31)).let { assertTrue(it.uncertain) }
        val cancel = PendingVerifactuOperation.create(7, 31, 5, VerifactuAction.CANCEL, "Factura duplicada")
        // Another action on the same pair is refused while the first one is still pending.
        assertFailsWith<IllegalArgumentException> { journal.submit(1, cancel) { VerifactuAcknowledgement(6, "ready", false) } }
        val sent = mutableListOf<String>()
        // Restoring from the stored body resends the same operation instead of building a new one.
        val ack = journal.submit(1, PendingVerifactuOperation.restore(journal.load(1, 7, 31)!!.operation.body())) {
            sent += it.body().getString("request_id"); VerifactuAcknowledgement(5, "queued", true)
        }
        // The resent request carries the original request_id, so the key survives the failure.
        assertEquals(listOf(retry.body().getString("request_id")), sent)
        assertTrue(ack.replayed)
        // A successful submit clears the entry.
        assertNull(journal.load(1, 7, 31))
    }
}

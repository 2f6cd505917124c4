/*
 * Tests InvoiceElectronicArchive, which keeps for each invoice its unsigned Facturae, every signed
 * version and presentation receipts, and exports them. Signing goes through a function handed to
 * the archive. Here that function is FacturaeSigner with a PKCS#12 that keytool generates when the
 * test instance is built. status reads the recorded versions back and refuses a signed file
 * changed on disk. The second test walks through the refusals.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerInvoice
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ElectronicInvoiceArchiveTest {
    private val folder = Files.createTempDirectory("facturae-archive").toFile()
    private val archive = InvoiceElectronicArchive(folder.toPath().resolve("archivo"))
    private val p12 = File(folder, "empresa.p12").also {
        // keytool must be on the PATH. A non-zero exit fails the test here, before any signing.
        val keytool = ProcessBuilder("keytool", "-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=AUTOCARES ANA SL", "-validity", "365", "-storetype", "PKCS12",
            "-keystore", it.path, "-storepass", "clave-p12").inheritIO().start()
        assertEquals(0, keytool.waitFor())
    }
    /**
     * One address JSON fragment serves for both issuer and customer.
     */
    private val address = """"street":"Calle Mayor 1","postal_code":"35330","city":"Teror","province":"Las Palmas","country_code":"ESP""""
    private val invoice = PassengerInvoice(
        id = 12, invoiceNumber = "F2026-0003", series = "F2026", sequenceNumber = 3, issueDate = LocalDate.now().toString(),
        issuerName = "Autocares Ana SL", issuerTaxId = "B35000001", customerName = "Colegio Norte SL",
        customerTaxId = "B35000002", concept = "Traslado aeropuerto", baseAmount = 100.0, taxRate = 10.0,
        taxAmount = 10.0, totalAmount = 110.0, recipientType = "business",
        electronicDetails = """{"issuer":{"person_type":"J",$address},"customer":{"person_type":"J",$address}}""",
    )
    /**
     * Adapts FacturaeSigner to the archive's callback of unsigned bytes in, signed bytes out.
     */
    private val sign = { xml: ByteArray -> FacturaeSigner.sign(xml, p12, "clave-p12".toCharArray()) }

    // The issued invoice's Facturae is kept, signed, signed again with a reason (both versions
    // stay), a manual presentation receipt is recorded for the first, and the bundle holds them all.
    @Test
    fun signRenewPresentAndExport() {
        val original = archive.unsigned(7, invoice)
        val first = archive.signed(7, invoice, sign)
        // Signing an already signed invoice returns the same file instead of adding a version.
        assertEquals(first, archive.signed(7, invoice, sign))
        val firstHash = archive.status(7, invoice).currentSignature!!.sha256
        // A renewal names its reason and the hash of the version it replaces.
        archive.renewSignature(7, invoice, "Renovación del certificado", firstHash, sign)
        val status = archive.status(7, invoice)
        // After renewal, the first recorded signature is still the original one.
        assertEquals(listOf(firstHash), status.signatures.take(1).map { it.sha256 })
        assertEquals("Renovación del certificado", status.currentSignature!!.reason)
        val receipt = File(folder, "registro.pdf").apply { writeText("%PDF-1.4 justificante") }
        archive.presentation(7, invoice, receipt, LocalDate.now(), "REGAGE26e00001", firstHash)
        assertEquals(firstHash, archive.status(7, invoice).presentations.single().signedSha256)
        val bundle = archive.exportBundle(7, invoice.id, File(folder, "copia.zip"))
        val names = ZipFile(bundle).use { zip -> zip.entries().toList().map { it.name } }
        // The bundle lists the unsigned file, the signed versions numbered in order, the receipt,
        // and the checksum file last.
        assertEquals(listOf(original.name, "firmada-1.xsig", "firmada-2.xsig", "justificante-1.pdf", "SHA256SUMS.txt"), names)
    }

    // A wrong certificate password signs nothing; a renewal needs its reason and the current
    // version; a receipt can't predate the signature; copies can't go into the archive; a signed
    // file changed on disk is refused.
    @Test
    fun refusedSignaturesReceiptsAndCopies() {
        archive.unsigned(7, invoice)
        assertFailsWith<Exception> { archive.signed(7, invoice) { FacturaeSigner.sign(it, p12, "otra".toCharArray()) } }
        assertTrue(archive.status(7, invoice).signatures.isEmpty())
        val file = archive.signed(7, invoice, sign)
        val hash = archive.status(7, invoice).currentSignature!!.sha256
        // The reason "ok" is refused even though the hash given is the current one.
        assertFailsWith<IllegalArgumentException> { archive.renewSignature(7, invoice, "ok", hash, sign) }
        // A hash that is not the current signature's is refused.
        assertFailsWith<IllegalArgumentException> { archive.renewSignature(7, invoice, "Certificado nuevo", "0".repeat(64), sign) }
        val receipt = File(folder, "registro.csv").apply { writeText("registro;fecha") }
        assertFailsWith<IllegalArgumentException> { archive.presentation(7, invoice, receipt, LocalDate.now().minusDays(1), "R-1", hash) }
        // The target is inside the archive's folder, so the export is refused.
        assertFailsWith<IllegalArgumentException> { archive.exportSignature(7, invoice.id, "", File(file.parentFile, "copia.xsig")) }
        // Appending one space changes the signed file's bytes, and status then refuses it.
        file.appendText(" ")
        assertFailsWith<IllegalArgumentException> { archive.status(7, invoice) }
    }
}

/*
 * Runs a full submission against the local stub servers. A fresh company with a random tax id is
 * registered, marked paid and given an invoice profile with series F2026, then it issues an
 * invoice to a public body. A PKCS12 key made with keytool signs the invoice into an
 * InvoiceElectronicArchive. FaceSubmissionService then sends it with the pinned production
 * fingerprint, and faceStatus shows the state each attempt left behind.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.face.FaceReceipt
import es.rentatec.decatransportes.face.FaceSoapRequest
import es.rentatec.decatransportes.model.InvoiceLine
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoiceDraft
import es.rentatec.decatransportes.util.FacturaeSigner
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.HexFormat
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FaceSubmissionStubTest {
    // A signed invoice for a public body is sent to FACe (here its stand-in) through the
    // submission guard; the answer is kept, but refused as a receipt since it is not signed with
    // FACe's pinned certificate. A wrong certificate password fails before anything is reserved.
    @Test
    fun sendReachesThePinnedCertificateCheck() {
        StubServer.start()
        val api = DecaApiClient()
        val taxId = "B" + Random.nextInt(10_000_000, 99_999_999)
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", taxId, "face${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val token = session.token!!
        val company = session.companies.single()
        StubServer.markPaid("deca", company.companyId)
        api.saveInvoiceProfile(token, company.companyId, PassengerBillingProfile("Calle Mayor 1", "Teror", "35330", "Las Palmas", invoiceSeries = "F2026"))
        val address = """"street":"Calle Mayor 1","postal_code":"35330","city":"Teror","province":"Las Palmas","country_code":"ESP""""
        // The three DIR3 roles share one code and one address.
        val dir3 = listOf("accounting_office", "managing_body", "processing_unit").joinToString(",") { """"$it":"L01350292","${it}_address":{$address}""" }
        val draft = PassengerInvoiceDraft(LocalDate.now().toString(), "Calle Mayor 1", "Ayuntamiento de Teror", "P3502900G", "Plaza 1",
            concept = "", baseAmount = 0.0, taxRate = 0.0, recipientType = "public",
            electronicDetails = """{"issuer":{"person_type":"J",$address},"customer":{"person_type":"J",$address},"dir3":{$dir3}}""")
        val invoice = api.createCustomerInvoice(token, company.companyId,
            invoiceWorkspaceRequest(company.companyId, 0, draft, "F2026", listOf(InvoiceLine("Transporte escolar", "1", "100.00", taxRate = "10.00"))))
        val folder = Files.createTempDirectory("face").toFile()
        val p12 = File(folder, "empresa.p12")
        // keytool must exit 0; it creates a new self-signed RSA key pair in empresa.p12 under the
        // test's store password.
        assertEquals(0, ProcessBuilder("keytool", "-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=AUTOCARES ANA", "-validity", "365", "-storetype", "PKCS12", "-keystore", p12.path,
            "-storepass", "clave-p12").inheritIO().start().waitFor())
        val archive = InvoiceElectronicArchive(folder.toPath().resolve("archivo"))
        // The service is built with this archive, and the signed invoice is stored in it first.
        archive.signed(company.companyId, invoice) { FacturaeSigner.sign(it, p12, "clave-p12".toCharArray()) }
        val service = FaceSubmissionService(api, archive)
        // The pin is FaceProductionTrust's verified fingerprint, which the reply's own certificate
        // does not match.
        val pin = FaceProductionTrust.verifiedFingerprint!!
        fun send(password: String) = service.submit(token, company.companyId, invoice, p12, password.toCharArray(), null,
            FaceSoapRequest.Environment.PRODUCTION, pin)

        assertFailsWith<Exception> { send("otra") }
        assertEquals("not_started", api.faceStatus(token, company.companyId, invoice.id).state)
        val refused = assertFailsWith<SecurityException> { send("clave-p12") }
        assertTrue("certificado verificado de FACe" in refused.message!!, refused.message)
        val status = api.faceStatus(token, company.companyId, invoice.id)
        // After the refusal the state is attempt_started, and a further send throws
        // IllegalArgumentException instead of submitting again.
        assertEquals("attempt_started", status.state)
        assertFailsWith<IllegalArgumentException> { send("clave-p12") }

        // The kept answer is a real signed registration: with its own certificate trusted it reads
        // as this invoice's; a changed byte breaks its signature.
        val response = status.response!!
        // Pulls the base64 BinarySecurityToken out of the reply and decodes it as an X.509
        // certificate. The hex SHA-256 of its encoding then serves as the pin.
        val token64 = Regex("<wsse:BinarySecurityToken>([^<]+)<").find(String(response))!!.groupValues[1]
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(token64).inputStream())
        val own = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))
        // Checks the receipt against this tax id, series F2026, number 0001 and amount 110.00, at
        // the current time.
        fun read(bytes: ByteArray) = FaceReceipt.verify(bytes, FaceSoapRequest.Environment.PRODUCTION, own, taxId,
            "F2026", "0001", BigDecimal("110.00"), Instant.now())
        // The unchanged reply yields a non-blank registration.
        assertTrue(read(response).registration().isNotBlank())
        assertFailsWith<SecurityException> { read(String(response).replace("Registrada", "Aceptada").toByteArray()) }
    }
}

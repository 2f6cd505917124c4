/*
 * Signs an issued invoice end to end. FacturaeExporter turns the invoice into Facturae XML,
 * FacturaeXml.validate checks it, FacturaeSigner signs it with a PKCS#12 generated by keytool, and
 * verify reads back validity and the signer. The test then changes the signed text and expects
 * verification to fail.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerInvoice
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FacturaeSignatureTest {
    // An issued invoice becomes Facturae XML, signed XAdES with the company's PKCS#12 (made
    // here with keytool); the signature verifies, and a changed byte of the signed copy does not.
    @Test
    fun facturaeSignedWithCompanyPkcs12() {
        val p12 = File(Files.createTempDirectory("facturae").toFile(), "empresa.p12")
        // The certificate subject carries the issuer's tax id as SERIALNUMBER next to the company
        // name.
        val keytool = ProcessBuilder("keytool", "-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=AUTOCARES ANA SL, SERIALNUMBER=B35000001", "-validity", "365", "-storetype", "PKCS12",
            "-keystore", p12.path, "-storepass", "clave-p12").inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val address = """"street":"Calle Mayor 1","postal_code":"35330","city":"Teror","province":"Las Palmas","country_code":"ESP""""
        val invoice = PassengerInvoice(
            id = 9, invoiceNumber = "F2026-0007", series = "F2026", sequenceNumber = 7, issueDate = "2026-12-01",
            issuerName = "Autocares Ana SL", issuerTaxId = "B35000001", customerName = "Colegio Norte SL",
            customerTaxId = "B35000002", concept = "Traslado aeropuerto", baseAmount = 100.0, taxRate = 10.0,
            taxAmount = 10.0, totalAmount = 110.0, recipientType = "business",
            electronicDetails = """{"issuer":{"person_type":"J",$address},"customer":{"person_type":"J",$address}}""",
        )
        val unsigned = FacturaeExporter.unsignedBytes(invoice)
        // The unsigned XML is validated before signing, so a schema problem shows up here and not
        // as a signing error.
        FacturaeXml.validate(unsigned)
        val signed = FacturaeSigner.sign(unsigned, p12, "clave-p12".toCharArray())
        val check = FacturaeSigner.verify(signed)
        assertTrue(check.valid)
        // The reported signer includes the certificate's common name.
        assertTrue("AUTOCARES ANA SL" in check.signer)
        val text = String(signed, Charsets.UTF_8)
        // A single changed letter inside the signed content is enough to alter it.
        val tampered = text.replace("Traslado aeropuerto", "Traslado aeropuertO").toByteArray(Charsets.UTF_8)
        // runCatching counts a thrown exception as a failed verification, so either outcome of the
        // tampered check passes.
        assertFalse(runCatching { FacturaeSigner.verify(tampered).valid }.getOrDefault(false))
    }
}

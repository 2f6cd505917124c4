package es.rentatec.decatransportes.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

/** Result of checking a signed Facturae file: the signer's subject and the SHA-256 of its certificate. */
data class FacturaeSignatureCheck(
    val valid: Boolean,
    val signer: String,
    val certificateSha256: String,
)

/**
 * Reads and writes Facturae XML. Parsing is namespace aware and refuses document types and
 * external entities; validate checks that the bytes are one well-formed Facturae 3.2.2 document.
 */
object FacturaeXml {
    private const val NAMESPACE = "http://www.facturae.gob.es/formato/Versiones/Facturaev3_2_2.xml"

    fun parse(xml: ByteArray): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        return try {
            factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        } catch (e: Exception) {
            throw IllegalArgumentException("El XML de la factura no es válido.", e)
        }
    }

    fun serialize(document: Document): ByteArray {
        val transformer = TransformerFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        }.newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.INDENT, "no")
        }
        return ByteArrayOutputStream().also { transformer.transform(DOMSource(document), StreamResult(it)) }.toByteArray()
    }

    fun validate(xml: ByteArray) {
        val root = parse(xml).documentElement
        require(root.namespaceURI == NAMESPACE && root.localName == "Facturae") {
            "El XML no es una factura Facturae 3.2.2."
        }
    }
}

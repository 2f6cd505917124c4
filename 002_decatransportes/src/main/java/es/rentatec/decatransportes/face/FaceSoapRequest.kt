/*
 * Builds the signed SOAP envelope that sends an invoice to FACe, and checks signed SOAP documents
 * with the same rules. build lays out the header, the BinarySecurityToken and the body under a
 * per-message id suffix, then signs the body by reference and places the signature inside
 * wsse:Security. validate accepts only exactly one signature whose single reference is the body's
 * wsu:Id. verify wraps validate for callers that want a boolean, while signedResponse parses the
 * response bytes, pins the certificate by its SHA-256 fingerprint and only then runs validate.
 */
package es.rentatec.decatransportes.face

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import javax.xml.XMLConstants
import javax.xml.crypto.dom.DOMStructure
import javax.xml.crypto.dsig.CanonicalizationMethod
import javax.xml.crypto.dsig.DigestMethod
import javax.xml.crypto.dsig.Reference
import javax.xml.crypto.dsig.SignatureMethod
import javax.xml.crypto.dsig.Transform
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The FACe «enviarFactura» SOAP request: the signed Facturae file in Base64 inside the body, the
 * body signed (WS-Security, X.509 token, RSA-SHA256) with the sender's certificate. The same
 * signature rules check FACe's signed responses, whose certificate must be the pinned one.
 */
object FaceSoapRequest {
    /**
     * The namespace is both the namespace of the request element and, in FaceReceipt, the one the
     * response element must carry, so a reply from the other environment is refused.
     */
    enum class Environment(@JvmField val namespace: String) {
        TEST("https://se-face-webservice.redsara.es/facturasrcf2"),
        PRODUCTION("https://webservice.face.gob.es/facturasrcf2"),
    }

    private const val SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
    private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
    private const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
    private const val X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"
    private const val BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"

    @JvmStatic
    fun build(
        environment: Environment,
        signedInvoice: ByteArray,
        invoiceFileName: String,
        unitEmail: String,
        key: PrivateKey,
        certificate: X509Certificate,
    ): Document {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().newDocument()
        // A random suffix keeps the token and body ids unique per message, and both the signature
        // reference and the key info point at them.
        val suffix = UUID.randomUUID().toString()
        val envelope = doc.createElementNS(SOAP, "soapenv:Envelope").also(doc::appendChild)
        // Declared here so that the signed body reads the same before and after serializing.
        listOf("soapenv" to SOAP, "wsse" to WSSE, "wsu" to WSU, "web" to environment.namespace).forEach { (prefix, uri) ->
            envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:$prefix", uri)
        }
        val security = envelope.add(SOAP, "soapenv:Header").add(WSSE, "wsse:Security")
        // The certificate travels as Base64 of its DER encoding, which is what signedResponse
        // decodes and fingerprints on the way back.
        val token = security.add(WSSE, "wsse:BinarySecurityToken", Base64.getEncoder().encodeToString(certificate.encoded))
        token.setAttribute("EncodingType", BASE64)
        token.setAttribute("ValueType", X509_TOKEN)
        token.setAttributeNS(WSU, "wsu:Id", "X509-$suffix")
        val body = envelope.add(SOAP, "soapenv:Body")
        body.setAttributeNS(WSU, "wsu:Id", "Body-$suffix")
        // Marks wsu:Id as an XML ID so that "#Body-..." resolves when signing; without it the
        // reference can't be dereferenced.
        body.setIdAttributeNS(WSU, "Id", true)
        // The children of request are created with no namespace, unlike the namespaced
        // enviarFactura wrapper.
        val request = body.add(environment.namespace, "web:enviarFactura").add(null, "request")
        request.add(null, "correo", unitEmail)
        val invoice = request.add(null, "factura")
        invoice.add(null, "factura", Base64.getEncoder().encodeToString(signedInvoice))
        invoice.add(null, "nombre", invoiceFileName)
        invoice.add(null, "mime", "application/xml")
        // anexos is always sent empty.
        request.add(null, "anexos")

        val factory = XMLSignatureFactory.getInstance("DOM")
        val exclusive = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, null as TransformParameterSpec?)
        // The only reference covers the body, digested with SHA-256 after exclusive
        // canonicalization; this single body reference is the shape validate accepts.
        val reference = factory.newReference("#Body-$suffix", factory.newDigestMethod(DigestMethod.SHA256, null), listOf(exclusive), null, null)
        val signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, null as C14NMethodParameterSpec?),
            factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            listOf(reference),
        )
        // The key info names the token by its wsu:Id instead of embedding the certificate a second
        // time.
        val tokenReference = doc.createElementNS(WSSE, "wsse:SecurityTokenReference")
        tokenReference.add(WSSE, "wsse:Reference").apply {
            setAttribute("URI", "#X509-$suffix")
            setAttribute("ValueType", X509_TOKEN)
        }
        val keyInfo = factory.keyInfoFactory.newKeyInfo(listOf(DOMStructure(tokenReference)))
        // The signature element is appended inside wsse:Security with the "ds" prefix; signing
        // comes last, so any later change to the body breaks the digest.
        DOMSignContext(key, security).apply { defaultNamespacePrefix = "ds" }.also {
            factory.newXMLSignature(signedInfo, keyInfo).sign(it)
        }
        return doc
    }

    /** True when the body is signed by this certificate's key and nothing it covers changed. */
    @JvmStatic
    fun verify(document: Document, certificate: X509Certificate): Boolean = runCatching {
        // runCatching turns any parsing, unmarshalling or crypto exception into false, so callers
        // only ever see true or false.
        validate(document, certificate)
    }.getOrDefault(false)

    private fun validate(document: Document, certificate: X509Certificate): Boolean {
        // Returns false when there is no body, or when the body has no wsu:Id.
        val body = document.getElementsByTagNameNS(SOAP, "Body").item(0) as? Element ?: return false
        val bodyId = body.getAttributeNS(WSU, "Id").takeIf { it.isNotEmpty() } ?: return false
        // A parsed document doesn't know that wsu:Id is an ID attribute, so it is marked again
        // before the reference is resolved.
        body.setIdAttributeNS(WSU, "Id", true)
        val signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature")
        // Zero signatures fail, and so do two or more, so no other signature can be picked in
        // place of the expected one.
        if (signatures.length != 1) return false
        // Validation uses only the given certificate's public key, not any key carried inside the
        // document.
        val context = DOMValidateContext(certificate.publicKey, signatures.item(0))
        val signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context)
        val references = signature.signedInfo.references.filterIsInstance<Reference>()
        // The one reference must be the body itself, so a signature over something else can't
        // vouch for the body.
        return references.size == 1 && references.single().uri == "#$bodyId" && signature.validate(context)
    }

    /**
     * Parses a FACe response and checks it: its certificate must be the pinned one (SHA-256 of the
     * certificate) before its signature over the body is checked.
     */
    internal fun signedResponse(response: ByteArray, trustedFingerprint: String): Document {
        val document = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // DOCTYPE declarations are refused outright and entity references aren't expanded, so
            // parse throws on such input instead of resolving it.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder().parse(ByteArrayInputStream(response))
        val token = document.getElementsByTagNameNS(WSSE, "BinarySecurityToken").item(0)?.textContent?.trim()
            ?: throw SecurityException("La respuesta de FACe no está firmada; no se acepta como justificante.")
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(token))) as X509Certificate
        val fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))
        // The hex fingerprint is compared case-insensitively, so "AB12..." and "ab12..." match.
        // The check runs before the signature check, so an unpinned certificate is refused however
        // well it signs.
        if (!fingerprint.equals(trustedFingerprint, ignoreCase = true)) {
            throw SecurityException(
                "La respuesta no está firmada con el certificado verificado de FACe; no se acepta como justificante. " +
                    "Se ha conservado; consulta el estado en FACe antes de volver a enviar.",
            )
        }
        // Even a pinned certificate is refused when the body signature fails validate.
        if (!validate(document, certificate)) throw SecurityException("La firma de la respuesta de FACe no es válida.")
        return document
    }

    /**
     * Creates the child in the given namespace (null for none), sets its text when given, appends
     * it and returns the child, so calls chain down the tree.
     */
    private fun Element.add(namespace: String?, name: String, text: String? = null): Element =
        ownerDocument.createElementNS(namespace, name).also { child ->
            text?.let { child.textContent = it }
            appendChild(child)
        }
}

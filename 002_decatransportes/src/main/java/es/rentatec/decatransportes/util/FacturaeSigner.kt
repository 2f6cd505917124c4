/*
 * Signs Facturae invoice XML with an enveloped XAdES signature made from an RSA key in a PKCS#12
 * file, and checks such signatures. `sign` loads the key store, picks a key entry, checks the key
 * and certificate, builds the XAdES qualifying properties as DOM elements and signs three
 * references into the invoice root. It then serializes the result and runs it through `verify`
 * before returning it. `verify` requires a fixed layout: one signature under the root, unique ids,
 * single XAdES elements, a certificate that matches its signed digest, the policy, and only the
 * expected algorithms and references. Only after all that does it validate the signature
 * cryptographically. Failed checks mostly surface as `IllegalArgumentException` with user-facing
 * messages.
 */
package es.rentatec.decatransportes.util

import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.security.auth.x500.X500Principal
import javax.xml.crypto.URIDereferencer
import javax.xml.crypto.dom.DOMStructure
import javax.xml.crypto.dsig.CanonicalizationMethod
import javax.xml.crypto.dsig.DigestMethod
import javax.xml.crypto.dsig.Reference
import javax.xml.crypto.dsig.SignatureMethod
import javax.xml.crypto.dsig.Transform
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import org.w3c.dom.Document
import org.w3c.dom.Element

object FacturaeSigner {
    /**
     * Namespace and type URIs written by `sign` and compared literally by `verify`, so both
     * methods must keep using the same values.
     */
    private const val XADES = "http://uri.etsi.org/01903/v1.3.2#"
    private const val PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties"
    private const val DS = "http://www.w3.org/2000/09/xmldsig#"
    private const val POLICY = "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf"
    /**
     * Policy digest values compared as exact Base64 text; `sign` writes only the SHA-1 one, while
     * `verify` accepts either one paired with its own digest method.
     */
    private const val POLICY_SHA1 = "Ohixl6upD6av8N7pEvDABhEL6hM="
    private const val POLICY_SHA256 = "a/vDoueJq9zxWGCFwdsXdlXtkFSEek4XVtmlQCEDaE8="
    /**
     * Size cap shared by the certificate file and the XML: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private const val LIMIT = 5 * 1024 * 1024

    /**
     * Lists only key entries, so certificate-only entries never appear as choices; a wrong
     * password or a bad file fails inside `load`.
     */
    fun aliases(pkcs12: File, password: CharArray): List<String> =
        load(pkcs12, password).let { store -> store.aliases().toList().filter { store.isKeyEntry(it) } }

    private fun load(file: File, password: CharArray): KeyStore {
        // An empty file (length 0) is rejected here along with oversized ones and directories,
        // before any parsing is attempted.
        require(file.isFile && file.length() in 1..LIMIT) { "Selecciona un certificado PKCS#12 válido (.p12 o .pfx)." }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    /**
     * Returns the signed XML as bytes; every check throws instead of returning a flag, so a caller
     * only ever receives output that already passed `verify`.
     */
    fun sign(unsignedXml: ByteArray, pkcs12: File, password: CharArray, alias: String? = null): ByteArray {
        require(unsignedXml.size in 1..LIMIT) { "El XML supera el tamaño admitido." }
        FacturaeXml.validate(unsignedXml)
        val doc = FacturaeXml.parse(unsignedXml)
        // Refuses input that already has an XML-DSig signature, because `verify` demands exactly
        // one and a second one would make the output unverifiable.
        require(doc.getElementsByTagNameNS(DS, "Signature").length == 0) { "La factura ya contiene una firma. Conserva y reutiliza el original firmado." }
        val store = load(pkcs12, password)
        val choices = store.aliases().toList().filter { store.isKeyEntry(it) }
        // With a null alias, the single key entry is used; zero or several key entries both lead
        // to the exception. An explicit alias is still checked against the key entries on the next
        // line.
        val selected = alias ?: choices.singleOrNull() ?: throw IllegalArgumentException("El certificado contiene varias claves. Selecciona su alias para firmar.")
        require(selected in choices) { "No existe la clave seleccionada." }
        val privateKey = store.getKey(selected, password) as? PrivateKey ?: throw IllegalArgumentException("El certificado no contiene una clave privada utilizable.")
        // A missing chain becomes an empty list and is caught by the check that follows; the first
        // certificate is treated as the signer's.
        val chain = store.getCertificateChain(selected).orEmpty().map { it as? X509Certificate ?: throw IllegalArgumentException("La cadena de certificados no es X.509.") }
        require(chain.isNotEmpty()) { "Falta el certificado del firmante." }
        val signingTime = Instant.now()
        // Throws if the signer certificate is expired or not yet valid at the moment that is later
        // written as the signing time.
        chain.first().checkValidity(Date.from(signingTime))
        // Esta versión solo firma con claves RSA de al menos 2048 bits.
        val publicKey = chain.first().publicKey as? RSAPublicKey ?: throw IllegalArgumentException("Esta versión admite certificados de firma RSA.")
        require(privateKey.algorithm == "RSA" && publicKey.modulus.bitLength() >= 2048) { "La clave RSA debe tener al menos 2048 bits." }
        // Bits 0 and 1 of X.509 key usage are digitalSignature and nonRepudiation; one of them
        // must be set. A certificate without the extension passes.
        chain.first().keyUsage?.let { usage -> require(usage.getOrElse(0) { false } || usage.getOrElse(1) { false }) { "El certificado no permite firmar documentos." } }
        // Reads the first element named IssueDate regardless of namespace; `LocalDate.parse`
        // throws on anything that is not ISO yyyy-MM-dd.
        val recordedDate = doc.getElementsByTagName("IssueDate").item(0)?.textContent ?: throw IllegalArgumentException("Falta la fecha de la factura.")
        val issueDate = LocalDate.parse(recordedDate)
        // The date is compared in Madrid time, not UTC. For example, signing at 23:30 UTC falls on
        // the next calendar day in Madrid, so an invoice dated that next day is accepted.
        val now = signingTime.atZone(ZoneId.of("Europe/Madrid")).toLocalDate()
        require(!issueDate.isAfter(now)) { "No se puede firmar una factura con fecha futura." }
        // One random suffix ties the four ids together and keeps them distinct from ids already in
        // the invoice, which `verify` requires to be unique.
        val suffix = UUID.randomUUID().toString()
        val signatureId = "Signature-$suffix"
        val propertiesId = "SignedProperties-$suffix"
        val keyInfoId = "KeyInfo-$suffix"
        val referenceId = "Invoice-$suffix"
        val factory = XMLSignatureFactory.getInstance("DOM")
        val digest = factory.newDigestMethod(DigestMethod.SHA256, null)
        val c14n = factory.newTransform(CanonicalizationMethod.INCLUSIVE, null as TransformParameterSpec?)
        // References, in order: the whole document with the enveloped transform, so the signature
        // excludes itself; the signed properties, typed as XAdES SignedProperties; and the
        // KeyInfo. `verify` expects exactly these three URIs and transform lists.
        val references = listOf(
            factory.newReference(
                "",
                digest,
                listOf(factory.newTransform(Transform.ENVELOPED, null as TransformParameterSpec?), c14n),
                null,
                referenceId,
            ),
            factory.newReference("#$propertiesId", digest, listOf(c14n), PROPERTIES_TYPE, null),
            factory.newReference("#$keyInfoId", digest, listOf(c14n), null, null),
        )

        // The qualifying properties are built in the invoice's own document but are not appended
        // here; they enter the tree when the signature is marshalled inside a ds:Object.
        val qualifying = doc.createElementNS(XADES, "xades:QualifyingProperties")
        qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES)
        qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS)
        // Target must be "#" plus the signature Id; `verify` compares this string exactly.
        qualifying.setAttribute("Target", "#$signatureId")
        val properties = qualifying.element(doc, "xades:SignedProperties"); properties.setAttribute("Id", propertiesId)
        // Without marking Id as an ID attribute, the "#SignedProperties-…" reference could not be
        // resolved while the digest is computed.
        properties.setIdAttribute("Id", true)
        val signedProperties = properties.element(doc, "xades:SignedSignatureProperties")
        signedProperties.element(doc, "xades:SigningTime", signingTime.toString())
        val signingCertificate = signedProperties.element(doc, "xades:SigningCertificate")
        val cert = signingCertificate.element(doc, "xades:Cert")
        val certDigest = cert.element(doc, "xades:CertDigest")
        certDigest.element(doc, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256)
        // Digest of the DER-encoded signer certificate; `verify` recomputes it from the embedded
        // certificate and compares the Base64 text.
        certDigest.element(doc, "ds:DigestValue", MessageDigest.getInstance("SHA-256").digest(chain.first().encoded).b64())
        val issuerSerial = cert.element(doc, "xades:IssuerSerial")
        issuerSerial.element(doc, "ds:X509IssuerName", chain.first().issuerX500Principal.name)
        issuerSerial.element(doc, "ds:X509SerialNumber", chain.first().serialNumber.toString())
        val policy = signedProperties.element(doc, "xades:SignaturePolicyIdentifier").element(doc, "xades:SignaturePolicyId")
        val policyId = policy.element(doc, "xades:SigPolicyId")
        policyId.element(doc, "xades:Identifier", POLICY)
        policyId.element(doc, "xades:Description", "Política de firma Facturae 3.1")
        val policyHash = policy.element(doc, "xades:SigPolicyHash")
        policyHash.element(doc, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA1)
        policyHash.element(doc, "ds:DigestValue", POLICY_SHA1)
        // Claimed role is fixed as "supplier", so every signature made here declares the signer as
        // the issuing party.
        signedProperties.element(doc, "xades:SignerRole").element(doc, "xades:ClaimedRoles").element(doc, "xades:ClaimedRole", "supplier")
        val dataProperties = properties.element(doc, "xades:SignedDataObjectProperties")
        val dataFormat = dataProperties.element(doc, "xades:DataObjectFormat")
        // Points at the Id of the first reference, which `verify` checks when DataObjectFormat is
        // present.
        dataFormat.setAttribute("ObjectReference", "#$referenceId")
        dataFormat.element(doc, "xades:MimeType", "text/xml")

        val keyInfoFactory = factory.keyInfoFactory
        // Embeds the whole chain; `verify` accepts 1 to 10 certificates and uses only the first as
        // the signer.
        val keyInfo = keyInfoFactory.newKeyInfo(listOf(keyInfoFactory.newX509Data(chain)), keyInfoId)
        val signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, null as C14NMethodParameterSpec?),
            factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            references,
        )
        val xObject = factory.newXMLObject(listOf(DOMStructure(qualifying)), null, null, null)
        // The signature Id is set here so that it matches the Target written on the qualifying
        // properties.
        val signature = factory.newXMLSignature(signedInfo, keyInfo, listOf(xObject), signatureId, null)
        // Signing with the root as parent appends ds:Signature as the root's last child; `verify`
        // rejects a signature placed anywhere else.
        DOMSignContext(privateKey, doc.documentElement).apply {
            defaultNamespacePrefix = "ds"
            // The sign context needs its own ID registration for the properties element; without
            // it, the "#SignedProperties-…" reference fails to dereference.
            setIdAttributeNS(properties, null, "Id")
            signature.sign(this)
        }
        // The result of `verify` is discarded; it is called only so that its exceptions stop
        // output that would not verify from being returned.
        return FacturaeXml.serialize(doc).also {
            FacturaeXml.validate(it)
            verify(it)
        }
    }

    /**
     * Always returns a result marked valid; any failed rule throws instead, so callers must treat
     * an exception as "not valid".
     */
    fun verify(xml: ByteArray): FacturaeSignatureCheck {
        require(xml.size in 1..LIMIT) { "El XML supera el tamaño admitido." }
        val doc = FacturaeXml.parse(xml)
        FacturaeXml.validate(xml)
        val signatures = doc.getElementsByTagNameNS(DS, "Signature")
        require(signatures.length == 1) { "Se requiere exactamente una firma Facturae." }
        val signature = signatures.item(0) as Element
        // A signature nested deeper than a direct child of the root is rejected, even when the
        // enveloped digest would otherwise match.
        require(signature.parentNode === doc.documentElement) { "La firma no está situada en la raíz de la factura." }
        // Walks every element in document order and collects Id, ID and id values into one set. A
        // blank value, or a value repeated anywhere (even on the same element under two
        // spellings), throws. Registering each as an ID is what lets the "#…" references resolve.
        val ids = mutableSetOf<String>()
        val all = doc.getElementsByTagName("*")
        for (i in 0 until all.length) {
            val element = all.item(i) as Element
            listOf("Id", "ID", "id").forEach { name ->
                if (element.hasAttribute(name)) {
                    val value = element.getAttribute(name)
                    require(value.isNotBlank() && ids.add(value)) { "El XML contiene identificadores duplicados." }
                    // Registra el atributo como identificador para resolver las referencias internas.
                    element.setIdAttribute(name, true)
                }
            }
        }

        // Counts descendants at any depth, so a second copy hidden deeper is caught even though
        // `single` below looks only at direct children.
        require(signature.getElementsByTagNameNS(XADES, "QualifyingProperties").length == 1 && signature.getElementsByTagNameNS(XADES, "SignedProperties").length == 1) { "Propiedades XAdES repetidas o ausentes." }
        val objectNode = signature.single(DS, "Object")
        val qualifying = objectNode.single(XADES, "QualifyingProperties")
        val properties = qualifying.single(XADES, "SignedProperties")
        val signedProperties = properties.single(XADES, "SignedSignatureProperties")
        require(qualifying.getAttribute("Target") == "#${signature.getAttribute("Id")}") { "La referencia de las propiedades no corresponde a esta firma." }
        val keyInfo = signature.single(DS, "KeyInfo")
        val x509Data = keyInfo.single(DS, "X509Data")
        val x509Certificates = x509Data.getElementsByTagNameNS(DS, "X509Certificate")
        // Each X509Certificate must be a direct child of X509Data, so nested copies elsewhere
        // cannot supply the signer certificate.
        require((0 until x509Certificates.length).all { x509Certificates.item(it).parentNode === x509Data }) { "Certificado situado fuera de X509Data." }
        require(x509Certificates.length in 1..10) { "No se encuentra una cadena de certificados válida." }
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // The MIME decoder tolerates the line breaks often found in embedded Base64 certificates.
        val decodedCertificate = Base64.getMimeDecoder().decode(x509Certificates.item(0).textContent)
        val signerCertificate = certificateFactory.generateCertificate(decodedCertificate.inputStream()) as X509Certificate
        val signerKey = signerCertificate.publicKey as? RSAPublicKey ?: throw IllegalArgumentException("La firma no utiliza una clave RSA.")
        require(signerKey.modulus.bitLength() >= 2048) { "La clave de firma es demasiado corta." }
        val signedAt = Instant.parse(signedProperties.single(XADES, "SigningTime").textContent)
        // Allows 300 seconds (five minutes) of clock skew between signer and verifier.
        require(signedAt <= Instant.now().plusSeconds(300)) { "La fecha de firma está en el futuro." }
        val issueDateNodes = doc.getElementsByTagName("IssueDate")
        // Exactly one IssueDate is required here, unlike `sign`, which reads the first; its date
        // must not be after the Madrid date of the declared signing time.
        require(issueDateNodes.length == 1 && !LocalDate.parse(issueDateNodes.item(0).textContent).isAfter(signedAt.atZone(ZoneId.of("Europe/Madrid")).toLocalDate())) { "La factura no puede tener fecha posterior a la firma." }
        // Validity is checked at the declared signing time, so a certificate that expired after
        // signing still passes.
        signerCertificate.checkValidity(Date.from(signedAt))
        signerCertificate.keyUsage?.let { usage -> require(usage.getOrElse(0) { false } || usage.getOrElse(1) { false }) { "El certificado no permite firmar." } }
        val policy = signedProperties.single(XADES, "SignaturePolicyIdentifier").single(XADES, "SignaturePolicyId")
        val policyIdentifier = policy.single(XADES, "SigPolicyId")
        require(policyIdentifier.single(XADES, "Identifier").textContent == POLICY) { "La firma no declara la política Facturae 3.1." }
        val declaredHash = policy.single(XADES, "SigPolicyHash")
        val declaredHashMethod = declaredHash.single(DS, "DigestMethod").getAttribute("Algorithm")
        val declaredHashValue = declaredHash.single(DS, "DigestValue").textContent
        require((declaredHashMethod == DigestMethod.SHA1 && declaredHashValue == POLICY_SHA1) || (declaredHashMethod == DigestMethod.SHA256 && declaredHashValue == POLICY_SHA256)) { "La huella de la política de firma es incorrecta." }
        val cert = signedProperties.single(XADES, "SigningCertificate").single(XADES, "Cert")
        val issuerSerial = cert.single(XADES, "IssuerSerial")
        // Issuer names are compared as `X500Principal` objects rather than raw strings, and
        // serials as `BigInteger`; either parse throws on malformed text.
        require(X500Principal(issuerSerial.single(DS, "X509IssuerName").textContent) == signerCertificate.issuerX500Principal && BigInteger(issuerSerial.single(DS, "X509SerialNumber").textContent) == signerCertificate.serialNumber) { "Emisor o número de serie del certificado incoherentes." }
        val certDigest = cert.single(XADES, "CertDigest")
        require(certDigest.single(DS, "DigestMethod").getAttribute("Algorithm") == DigestMethod.SHA256 && certDigest.single(DS, "DigestValue").textContent == MessageDigest.getInstance("SHA-256").digest(signerCertificate.encoded).b64()) { "El certificado no coincide con la referencia firmada." }

        val factory = XMLSignatureFactory.getInstance("DOM")
        val validator = DOMValidateContext(signerCertificate.publicKey, signature)
        // The JDK secure validation mode restricts algorithms and structures that the signature
        // may use.
        validator.setProperty("org.jcp.xml.dsig.secureValidation", true)
        val dereferencer = factory.uriDereferencer
        // Dereferencing is limited to the whole document and the two internal ids; any other URI
        // throws before data is fetched.
        validator.uriDereferencer = URIDereferencer { uriReference, context ->
            require(uriReference.uri in setOf("", "#${properties.getAttribute("Id")}", "#${keyInfo.getAttribute("Id")}")) { "Referencia externa no admitida." }
            dereferencer.dereference(uriReference, context)
        }
        val parsed = factory.unmarshalXMLSignature(validator)
        require(parsed.signedInfo.signatureMethod.algorithm == SignatureMethod.RSA_SHA256 && parsed.signedInfo.canonicalizationMethod.algorithm == CanonicalizationMethod.INCLUSIVE) { "Algoritmo de firma no admitido." }
        @Suppress("UNCHECKED_CAST")
        val parsedReferences = parsed.signedInfo.references.toList() as List<Reference>
        // All three URIs must be present, and there must be exactly three references; comparing as
        // a set alone would allow duplicates.
        require(parsedReferences.size == 3 && parsedReferences.map { it.uri }.toSet() == setOf("", "#${properties.getAttribute("Id")}", "#${keyInfo.getAttribute("Id")}")) { "La firma debe cubrir factura, certificado y propiedades." }
        // The data object properties are optional, but if either element appears anywhere in the
        // signature, both must sit in their exact places and point at the invoice reference.
        if (signature.getElementsByTagNameNS(XADES, "SignedDataObjectProperties").length > 0 || signature.getElementsByTagNameNS(XADES, "DataObjectFormat").length > 0) {
            val signedDataProperties = properties.single(XADES, "SignedDataObjectProperties")
            val dataFormat = signedDataProperties.single(XADES, "DataObjectFormat")
            val invoiceReference = parsedReferences.single { it.uri == "" }
            require(!invoiceReference.id.isNullOrBlank() && dataFormat.getAttribute("ObjectReference") == "#${invoiceReference.id}") { "El formato de datos no corresponde a la referencia de esta factura." }
            require(dataFormat.single(XADES, "MimeType").textContent == "text/xml") { "El formato firmado de la factura debe ser text/xml." }
        }
        parsedReferences.forEach { reference ->
            require(reference.digestMethod.algorithm == DigestMethod.SHA256) { "Huella no admitida." }
            @Suppress("UNCHECKED_CAST")
            val transformNames = (reference.transforms as List<Transform>).map { it.algorithm }
            // The document reference must list enveloped then inclusive canonicalization, in that
            // order; the other references must list only canonicalization.
            val expectedTransforms = if (reference.uri == "") listOf(Transform.ENVELOPED, CanonicalizationMethod.INCLUSIVE) else listOf(CanonicalizationMethod.INCLUSIVE)
            require(transformNames == expectedTransforms) { "Transformaciones de firma no admitidas." }
            if (reference.uri == "#${properties.getAttribute("Id")}") require(reference.type == PROPERTIES_TYPE) { "Las propiedades no están correctamente referenciadas." }
        }
        // Computes each reference digest and the RSA signature value with the certificate key;
        // false means the content or properties changed after signing.
        require(parsed.validate(validator)) { "La firma no coincide con el contenido de la factura." }
        // The fingerprint is the SHA-256 of the DER certificate as 64 lowercase hex characters,
        // two per byte.
        return FacturaeSignatureCheck(true, signerCertificate.subjectX500Principal.name, MessageDigest.getInstance("SHA-256").digest(signerCertificate.encoded).joinToString("") { "%02x".format(it) })
    }

    private fun ByteArray.b64() = Base64.getEncoder().encodeToString(this)
    /**
     * The prefix selects the namespace: "ds" maps to XML-DSig and any other prefix to XAdES. The
     * new child is appended, and its text is set only when a value is given.
     */
    private fun Element.element(doc: Document, name: String, value: String? = null): Element =
        doc.createElementNS(name.substringBefore(':').let { prefix -> if (prefix == "ds") DS else XADES }, name).also { appendChild(it); value?.let { text -> it.textContent = text } }
    /**
     * Looks only at direct child elements that match both namespace and local name; zero or
     * several matches throw with the element name.
     */
    private fun Element.single(ns: String, name: String): Element {
        val matches = childNodes.let { nodes -> (0 until nodes.length).mapNotNull { nodes.item(it) as? Element } }.filter { it.namespaceURI == ns && it.localName == name }
        require(matches.size == 1) { "Elemento de firma directo ausente o repetido: $name" }
        return matches.single()
    }
}

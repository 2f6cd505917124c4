package es.rentatec.decatransportes.face

import java.time.Instant

/**
 * A SOAP fault from the FACe test service, read only when signed with the pinned certificate. It
 * tells why the test send was refused; it never confirms a registration.
 */
object FaceTestFault {
    class Fault internal constructor(private val code: String, private val message: String, private val recordedAt: Instant) {
        fun code(): String = code
        fun message(): String = message
        fun recordedAt(): Instant = recordedAt
    }

    fun verify(response: ByteArray, trustedFaceFingerprint: String, recordedAt: Instant): Fault {
        val document = FaceSoapRequest.signedResponse(response, trustedFaceFingerprint)
        // Only the first body is the one whose signature was checked.
        val body = document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0) as? org.w3c.dom.Element
        val fault = body?.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault")?.item(0)
            ?: throw IllegalArgumentException("La respuesta no es un error de FACe.")
        fun text(name: String) = (fault as org.w3c.dom.Element).getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
        return Fault(text("faultcode"), text("faultstring"), recordedAt)
    }
}

/*
 * Checks FACe's reply to an invoice send and turns it into a Result. verify first lets
 * FaceSoapRequest.signedResponse check the pinned certificate and the body signature. It then
 * requires the response element in the chosen environment's namespace directly under Body, a code
 * of "0", and a matching issuer, number, series and amount before it takes the registration
 * number. Any failure is thrown as an exception, so no partial Result is returned.
 */
package es.rentatec.decatransportes.face

import java.math.BigDecimal
import java.time.Instant
import org.w3c.dom.Document

/**
 * FACe's answer to «enviarFactura», accepted only when signed with the pinned FACe certificate
 * and when it names this invoice: issuer tax id, series and number (and amount, when given).
 */
object FaceReceipt {
    class Result internal constructor(
        private val status: String,
        private val number: String,
        private val receivedAt: Instant,
    ) {
        fun statusName(): String = status
        fun registration(): String = number
        fun receivedAt(): Instant = receivedAt
    }

    fun verify(
        response: ByteArray,
        environment: FaceSoapRequest.Environment,
        trustedFaceFingerprint: String,
        issuerTaxId: String,
        series: String,
        number: String,
        amount: BigDecimal,
        receivedAt: Instant,
    ): Result {
        val document = FaceSoapRequest.signedResponse(response, trustedFaceFingerprint)
        val answer = document.getElementsByTagNameNS(environment.namespace, "enviarFacturaResponse").item(0)
            ?: throw IllegalArgumentException("La respuesta no corresponde al entorno FACe seleccionado.")
        // A response element found anywhere other than directly under Body is refused.
        require(answer.parentNode?.localName == "Body") { "La respuesta de FACe no es válida." }
        val code = document.text("codigo")
        if (code != "0") {
            throw IllegalArgumentException("FACe no registró la factura: ${document.text("descripcion") ?: "código $code"}.")
        }
        // A missing series element compares as "", so an invoice with no series matches it.
        require(document.text("identificadorEmisor").equals(issuerTaxId, ignoreCase = true) &&
            document.text("numeroFactura") == number && (document.text("serieFactura") ?: "") == series) {
            "El justificante de FACe no corresponde a esta factura."
        }
        // compareTo ignores scale, so "100.0" matches 100.00.
        document.text("importe")?.let { require(BigDecimal(it).compareTo(amount) == 0) { "El importe registrado en FACe no coincide." } }
        val registration = document.text("numeroRegistro")?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("FACe no devolvió número de registro.")
        return Result(document.text("descripcion") ?: "Registrada", registration, receivedAt)
    }

    /**
     * Matches by tag name without namespace and takes the first such element anywhere in the
     * document, trimmed, or null when there is none.
     */
    private fun Document.text(name: String): String? = getElementsByTagName(name).item(0)?.textContent?.trim()
}

/*
 * Submits a signed passenger invoice to FACe for a public administration, then verifies or
 * recovers the receipt. submit checks the invoice, archive state and stored signature locally and
 * prepares the transport. It then checks the server status, reserves the attempt and passes begin
 * and response-recording callbacks to sendOnce before verifying the receipt. All methods rely on
 * the server status for the invoice: its state attempt_started, its signed SHA-256 and any stored
 * response. recoverPending uploads one locally preserved response when the server has none, and
 * the two verifyStored methods re-check a response already stored. submit and both verifyStored
 * methods re-hash the archived signature file before trusting it.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.face.FaceReceipt
import es.rentatec.decatransportes.face.FaceSoapRequest.Environment
import es.rentatec.decatransportes.face.FaceTestFault
import es.rentatec.decatransportes.face.FaceTransport
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.InvoiceElectronicArchive
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Holds only the API client and the archive; every method reads its state from them per call, so
 * the class itself carries no mutable state.
 */
internal class FaceSubmissionService(
    private val api: DecaApiClient,
    private val archive: InvoiceElectronicArchive,
) {
    fun verifyStoredResponse(
        companyId: Long,
        invoice: PassengerInvoice,
        status: FaceGuardStatus,
        environment: Environment,
        trustedFaceFingerprint: String,
    ): FaceReceipt.Result {
        // Only an attempt already begun can have a response worth verifying, so any other state is
        // rejected.
        require(companyId > 0 && invoice.id > 0 && status.state == "attempt_started") {
            "El estado de presentación no es válido."
        }
        // The TEST environment is allowed exactly when the fiscal test runtime is enabled, and any
        // other environment only when it is disabled, so a test receipt is never checked as a
        // production one.
        require((environment == Environment.TEST) == FiscalTestRuntime.enabled) {
            "El entorno FACe no coincide con la instalación fiscal aislada."
        }
        require(invoice.recipientType == "public") { "FACe está destinado a administraciones públicas." }
        val signedHash = requireNotNull(status.signedSha256) { "No hay firma asociada al envío." }
        // The status hash is matched case-insensitively against every archived signature, not just
        // the current one, so a response stays verifiable after the invoice is re-signed.
        val signature = archive.status(companyId, invoice).signatures.firstOrNull {
            it.sha256.equals(signedHash, ignoreCase = true)
        } ?: throw IllegalArgumentException("La respuesta no corresponde a una firma conservada de esta factura.")
        // Re-hashing the file catches a signature that changed on disk after its hash was
        // recorded.
        require(FaceGuardContracts.hash(signature.file.readBytes()) == signedHash) {
            "La firma guardada ha cambiado."
        }
        val response = requireNotNull(status.response) { "No hay respuesta FACe conservada." }
        val recordedAt = requireNotNull(status.responseRecordedAt) { "Falta la fecha de recepción de la respuesta." }
        return FaceReceipt.verify(
            response,
            environment,
            trustedFaceFingerprint,
            invoice.issuerTaxId,
            invoice.series,
            invoiceNumber(invoice),
            BigDecimal.valueOf(invoice.totalAmount).setScale(2, RoundingMode.UNNECESSARY),
            recordedAt,
        )
    }

    /**
     * This mirrors verifyStoredResponse for a fault recorded in the test runtime. The checks carry
     * no messages and no environment is taken, since only the test runtime is allowed.
     */
    fun verifyStoredTestFault(
        companyId: Long,
        invoice: PassengerInvoice,
        status: FaceGuardStatus,
        trustedFaceFingerprint: String,
    ): FaceTestFault.Fault {
        require(FiscalTestRuntime.enabled)
        require(companyId > 0 && invoice.id > 0 && status.state == "attempt_started")
        require(invoice.recipientType == "public")
        val signedHash = requireNotNull(status.signedSha256)
        val signature = requireNotNull(
            archive.status(companyId, invoice).signatures.firstOrNull {
                it.sha256.equals(signedHash, ignoreCase = true)
            },
        )
        require(FaceGuardContracts.hash(signature.file.readBytes()) == signedHash)
        return FaceTestFault.verify(
            requireNotNull(status.response),
            trustedFaceFingerprint,
            requireNotNull(status.responseRecordedAt),
        )
    }

    // Strips the series prefix and checks that the remaining number matches the sequence number.
    private fun invoiceNumber(invoice: PassengerInvoice): String {
        // Example: series "A" with number "A-0042" or "A/0042" gives "0042". An empty series keeps
        // the whole number. A digits-only number is kept as is even when a series is set.
        val number = when {
            invoice.series.isEmpty() -> invoice.invoiceNumber
            invoice.invoiceNumber.startsWith("${invoice.series}-") ->
                invoice.invoiceNumber.removePrefix("${invoice.series}-")
            invoice.invoiceNumber.startsWith("${invoice.series}/") ->
                invoice.invoiceNumber.removePrefix("${invoice.series}/")
            invoice.invoiceNumber.all(Char::isDigit) -> invoice.invoiceNumber
            else -> error("El número de factura no corresponde a su serie.")
        }
        // The leading zeros in "0042" survive, but toLongOrNull must still equal sequenceNumber
        // 42. Otherwise an IllegalArgumentException is thrown.
        require(number.matches(Regex("[0-9]+")) && number.toLongOrNull() == invoice.sequenceNumber)
        return number
    }

    fun recoverPending(
        token: String,
        companyId: Long,
        invoice: PassengerInvoice,
    ): FaceGuardStatus {
        val status = api.faceStatus(token, companyId, invoice.id)
        // There is nothing to recover when no attempt is open or the server already holds a
        // response.
        if (status.state != "attempt_started" || status.response != null) return status
        val signedHash = status.signedSha256 ?: return status
        val evidence = archive.faceRecoveryEvidence(companyId, invoice)
            .filter { it.signedSha256 == signedHash }
        // Zero matching local responses leaves the status unchanged. More than one is ambiguous,
        // so nothing is uploaded.
        if (evidence.isEmpty()) return status
        require(evidence.size == 1) {
            "Hay varias respuestas guardadas. Revisa el estado en FACe antes de continuar."
        }
        api.faceRecoverResponse(
            token,
            companyId,
            invoice.id,
            signedHash,
            evidence.single().response,
        )
        // The status is fetched again so the caller sees the response that was just recorded.
        return api.faceStatus(token, companyId, invoice.id)
    }

    fun submit(
        token: String,
        companyId: Long,
        invoice: PassengerInvoice,
        certificate: File,
        password: CharArray,
        alias: String?,
        environment: Environment,
        trustedFaceFingerprint: String,
    ): FaceReceipt.Result {
        // The try block exists so that the finally clause clears the password whether submission
        // succeeds or fails.
        try {
            require(token.isNotBlank() && companyId > 0 && invoice.id > 0)
            require((environment == Environment.TEST) == FiscalTestRuntime.enabled) {
                "El entorno FACe no coincide con la instalación fiscal aislada."
            }
            require(invoice.recipientType == "public") {
                "FACe está destinado a facturas para administraciones públicas."
            }
            require(trustedFaceFingerprint.matches(Regex("[a-fA-F0-9]{64}"))) {
                "No se ha verificado el certificado oficial de respuesta de FACe."
            }
            val archived = archive.status(companyId, invoice)
            require(!archived.operationDateMismatch && !archived.fiscalQrMissing) {
                "El archivo electrónico histórico necesita revisión de su fecha o información del QR antes de presentarlo."
            }
            // Any earlier presentation in the archive blocks a resend, even before the server is
            // asked.
            require(archived.presentations.isEmpty()) {
                "Esta factura tiene una presentación registrada. Comprueba su estado antes de enviarla de nuevo."
            }
            val signature = requireNotNull(archived.currentSignature) { "Firma primero esta factura." }
            val length = signature.file.length()
            // The signed file must be between 1 byte and 4 MiB (4,194,304 bytes).
            require(length in 1..4L * 1024 * 1024)
            val signed = signature.file.readBytes()
            // The recorded hash is lowercased with Locale.ROOT so that locale rules cannot change
            // its hex letters.
            require(FaceGuardContracts.hash(signed) == signature.sha256.lowercase(Locale.ROOT)) {
                "La firma guardada ha cambiado."
            }
            val number = invoiceNumber(invoice)
            // A total of 12.5 becomes 12.50. A total such as 12.345 throws ArithmeticException,
            // because UNNECESSARY refuses to round.
            val amount = BigDecimal.valueOf(invoice.totalAmount).setScale(2, RoundingMode.UNNECESSARY)
            val signedHash = FaceGuardContracts.hash(signed)
            val prepared = FaceTransport.prepare(
                environment,
                signed,
                "factura.xsig",
                "",
                certificate,
                password,
                alias,
            )
            // The server check comes after local preparation, so no reservation is made for an
            // invoice whose certificate or signature preparation fails.
            val status = api.faceStatus(token, companyId, invoice.id)
            require(status.state != "attempt_started") {
                "Esta factura ya tiene un intento de presentación. Consulta el resultado antes de continuar."
            }
            // The reservation returns a capability that both callbacks below send back. Without
            // it, another device may hold the attempt.
            val reservation = api.faceReserve(token, companyId, invoice.id, signedHash)
            require(reservation.reserved && reservation.capability != null) {
                "Otro equipo está preparando esta factura. Espera y consulta su estado."
            }
            val capability = reservation.capability
            val response = prepared.sendOnce(
                {
                    api.faceBegin(
                        token,
                        companyId,
                        invoice.id,
                        signedHash,
                        capability,
                    )
                },
            ) { evidence ->
                val bytes = evidence.body()!!
                // An empty body is refused rather than recorded, and the message tells the user
                // not to resend.
                require(bytes.isNotEmpty()) {
                    "FACe no devolvió un justificante. No repitas el envío."
                }
                try {
                    api.faceRecordResponse(
                        token,
                        companyId,
                        invoice.id,
                        signedHash,
                        capability,
                        bytes,
                    )
                } catch (failure: Exception) {
                    // The server may have stored the response even though the call failed.
                    val observed = runCatching {
                        // Any failure of this lookup becomes null and is handled as the response
                        // not being stored.
                        api.faceStatus(token, companyId, invoice.id)
                    }.getOrNull()
                    // If the server already holds these exact bytes for this signed hash, the
                    // recording succeeded despite the error, so the callback returns normally and
                    // the failure is dropped.
                    if (
                        observed?.signedSha256 == signedHash &&
                        observed.response?.contentEquals(bytes) == true
                    ) {
                        return@sendOnce
                    }
                    // Keep the response locally so it can be recovered later.
                    archive.preserveFaceResponse(companyId, invoice, signedHash, bytes)
                    // The original failure is rethrown after the local copy is kept, so the error
                    // still reaches the caller.
                    throw failure
                }
            }
            // Any status other than 200 stops before receipt verification.
            if (response.statusCode() != 200) {
                throw IllegalArgumentException(
                    "FACe devolvió un error. La respuesta se ha conservado; consulta su estado antes de continuar.",
                )
            }
            return FaceReceipt.verify(
                response.body(),
                environment,
                trustedFaceFingerprint,
                invoice.issuerTaxId,
                invoice.series,
                number,
                amount,
                response.receivedAt(),
            )
        } finally {
            // The caller's password array is zeroed on every exit, including failed checks, so it
            // cannot be reused after this call.
            password.fill('\u0000')
        }
    }
}

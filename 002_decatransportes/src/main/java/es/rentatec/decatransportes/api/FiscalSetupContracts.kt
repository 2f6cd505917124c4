/*
 * Builds a company-scoped client for fiscal certificate setup on top of a caller-supplied request
 * function that takes a path, an HTTP method and an optional JSON body. It also reads a
 * certificate file from disk and maps failures to Spanish user messages. Both load (GET) and
 * submit (POST) pass the reply through FiscalSetupState.parse with the same company id and
 * normalized tax id, so a reply for another company or issuer is rejected. submit also requires
 * proof that the server moved the setup forward, and its finally block always strips the secret
 * fields from the body and closes the submission, even when the call fails.
 */
package es.rentatec.decatransportes.api

import java.nio.file.Files
import java.nio.file.Path

import org.json.JSONObject

internal const val FISCAL_CERTIFICATE_MAX_BYTES = 1_048_576

fun fiscalSetupAccess(
    companyId: Long,
    issuerTaxId: String,
    request: (String, String, JSONObject?) -> JSONObject,
): FiscalSetupAccess {
    require(companyId > 0L)
    // The tax id is normalized once, so " b12345678 " becomes "B12345678"; parse normalizes its
    // expected value the same way before comparing.
    val taxId = issuerTaxId.trim().uppercase(java.util.Locale.ROOT)
    return object : FiscalSetupAccess {
        override val companyId = companyId
        override val issuerTaxId = taxId

        override fun load() = FiscalSetupState.parse(
            request("fiscal_setup.php?company_id=$companyId", "GET", null), companyId, taxId,
        )

        override fun submit(submission: FiscalSetupSubmission): FiscalSetupState {
            var body: JSONObject? = null
            return try {
                // A mismatch throws before any body is built, so nothing is sent; finally still
                // closes the submission, and the null body skips the removals.
                require(submission.companyId == companyId && submission.expectedIssuerTaxId == taxId) {
                    "La solicitud no corresponde a esta empresa."
                }
                body = submission.body()
                val state = FiscalSetupState.parse(request("fiscal_setup.php", "POST", body),
                    companyId, taxId)
                // Success needs an active state, an activation time and a revision greater than
                // the one the submission started from. A submission at revision 3 answered with
                // revision 3 counts as unconfirmed and needs 4 or more. Because the exception
                // carries status 200, fiscalSetupFailure gives it the generic "refresh the state"
                // message.
                if (state.state != "active" || !state.hasActivation ||
                    state.revision <= submission.revision
                ) {
                    throw DecaApiException("fiscal_setup_ack_unconfirmed", "Actualiza el estado: el" +
                        " servidor no confirmó la activación o renovación.", 200)
                }
                state
            } finally {
                // Drop the secrets from the request body once it has been sent.
                body?.remove("password")
                body?.remove("certificate_base64")
                submission.close()
            }
        }
    }
}

fun readFiscalCertificate(path: Path): ByteArray {
    require(Files.isRegularFile(path) && Files.isReadable(path)) {
        "No se puede leer el certificado seleccionado."
    }
    // The extension check ignores case, so "cert.P12" passes; a name without a dot yields "" and
    // fails.
    require(path.fileName.toString().substringAfterLast('.', "").lowercase(java.util.Locale.ROOT)
        in setOf("p12", "pfx")) { "Selecciona un certificado .p12 o .pfx." }
    require(Files.size(path) in 1L..FISCAL_CERTIFICATE_MAX_BYTES.toLong()) {
        "El certificado debe ocupar como máximo 1 MB."
    }
    // Read one byte past the limit to detect files that grew after the size check.
    val bytes = Files.newInputStream(path).use { it.readNBytes(FISCAL_CERTIFICATE_MAX_BYTES + 1) }
    // A file of exactly 1_048_576 bytes passes. If it grew to 1_048_577 bytes after the size
    // check, the extra byte is caught here, and the buffer is zeroed before throwing; a file
    // emptied in between is rejected too.
    if (bytes.isEmpty() || bytes.size > FISCAL_CERTIFICATE_MAX_BYTES) {
        bytes.fill(0)
        throw IllegalArgumentException("El certificado debe ocupar como máximo 1 MB.")
    }
    // The caller owns the returned array and its certificate bytes.
    return bytes
}

/**
 * Branch order decides the message. The status checks for 401, 403 and 409 win over error codes,
 * so a 409 carrying "certificate_expired" gets the conflict message. The code checks win over the
 * generic 400 branch.
 */
fun fiscalSetupFailure(error: Throwable): String = when {
    error is DecaApiException && error.status == 401 ->
        "Tu sesión ha caducado. Vuelve a iniciar sesión; el certificado no se ha guardado en este equipo."
    error is DecaApiException && error.status == 403 ->
        "Solo el titular de esta empresa puede activar o renovar su certificado."
    error is DecaApiException && error.status == 409 ->
        "La configuración cambió en otro equipo. Actualiza el estado antes de volver a intentarlo."
    error is DecaApiException && error.code in setOf(
        "certificate_invalid", "certificate_password_invalid", "fiscal_certificate_invalid",
    ) ->
        "No se pudo abrir el certificado. Revisa el archivo y su contraseña."
    error is DecaApiException && error.code in setOf(
        "certificate_expired", "certificate_not_valid", "fiscal_certificate_expired",
    ) ->
        "El certificado no está vigente. Selecciona uno válido."
    error is DecaApiException && error.code == "certificate_issuer_mismatch" ->
        "El certificado no identifica a esta empresa. Selecciona su certificado propio o de representante con el mismo NIF de empresa."
    error is DecaApiException && error.code == "certificate_untrusted" ->
        "No se pudo verificar la cadena de confianza del certificado. Selecciona un certificado válido emitido por una entidad reconocida."
    error is DecaApiException && error.status == 400 ->
        "No se pudo validar el certificado o los datos. Revisa el archivo, la contraseña y que esté autorizado para esta empresa."
    error is DecaApiException && error.status in setOf(404, 503) ->
        "La activación no está disponible temporalmente. Puedes seguir utilizando el resto del panel."
    else -> "No se pudo confirmar la operación. Actualiza el estado para comprobar si se guardó antes de volver a intentarlo."
}

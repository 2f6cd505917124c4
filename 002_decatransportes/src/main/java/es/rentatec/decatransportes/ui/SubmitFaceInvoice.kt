/*
 * Submits one invoice to the FACe production environment off the main thread and reports the
 * outcome through Compose state; afterwards, whatever happened, the secret is wiped, the status is
 * re-read and the busy flag is cleared.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.FaceSubmissionService
import es.rentatec.decatransportes.face.FaceSoapRequest
import es.rentatec.decatransportes.model.PassengerInvoice

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitFaceInvoice(
    secret: CharArray,
    service: FaceSubmissionService,
    session: String,
    companyId: Long,
    invoice: PassengerInvoice,
    cert: File,
    trusted: String,
    aliasState: MutableState<String>,
    messageState: MutableState<String>,
    token: String,
    statusState: MutableState<String>,
    verifiedResponseState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // A whitespace-only alias such as "  " becomes null, so the service gets no alias
            // rather than an empty one.
            val alias = aliasState.value.trim().ifBlank { null }
            service.submit(
                session,
                companyId,
                invoice,
                cert,
                secret,
                alias,
                FaceSoapRequest.Environment.PRODUCTION,
                trusted,
            )
        }
        messageState.value = "FACe: ${result.statusName()} · Registro ${result.registration()}. El registro no implica aceptación del destinatario."
    } catch (error: Exception) {
        messageState.value = error.message ?: "No se pudo completar el envío. Consulta FACe antes de volver a intentarlo."
    } finally {
        // Zeroes the caller's char array in place on every outcome, so that array cannot be reused
        // after this call.
        secret.fill('\u0000')
        runCatching {
            // A failing refresh is caught here so it cannot skip the busy reset below.
            refresh(token, statusState, service, companyId, invoice, trusted, verifiedResponseState)
        }.onFailure { statusState.value = "unavailable" }
        busyState.value = false
    }
}

/*
 * Submits a passenger invoice with its certificate to the FACe test environment on the IO
 * dispatcher. It then writes either the response's status name and registration, or the error
 * text, to the message state. Whatever the outcome, it wipes the caller's secret array, reruns
 * faceSandboxRefresh and clears the busy flag, in that order. A failed refresh shows as an
 * unavailable status.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.FaceSubmissionService
import es.rentatec.decatransportes.face.FaceSoapRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.faceSandboxSubmitBlock(
    secret: CharArray,
    service: FaceSubmissionService,
    session: String,
    companyId: Long,
    invoice: PassengerInvoice,
    cert: File,
    aliasState: MutableState<String>,
    messageState: MutableState<String>,
    token: String,
    statusState: MutableState<String>,
    verifiedState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // The alias is trimmed, and a blank or whitespace-only entry is sent as null.
            service.submit(
                session,
                companyId,
                invoice,
                cert,
                secret,
                aliasState.value.trim().ifBlank { null },
                FaceSoapRequest.Environment.TEST,
                "ea40480883fcf914d7e67e9ec3c60275ab9ee0e437472248e5ec37afa9444334"
            )
        }
        messageState.value = "FACe de pruebas respondió: ${result.statusName()} · Registro ${result.registration()}"
    } catch (e: Exception) {
        // An exception without a message falls back to Spanish text asking the user to check the
        // status.
        messageState.value = e.message
            ?: "No se pudo completar la prueba. Consulta su estado antes de continuar."
    } finally {
        // The certificate secret is wiped whatever the outcome of the submission
        secret.fill('\u0000')
        // The refresh runs after every attempt, so the status is reread even when submission
        // failed. runCatching keeps a refresh failure from skipping the busy reset.
        runCatching {
            faceSandboxRefresh(token, statusState, service, companyId, invoice, verifiedState)
        }.onFailure {
            statusState.value = "unavailable"
        }
        busyState.value = false
    }
}

/*
 * Runs the shared refresh routine for one invoice, turning any exception into the status text
 * "unavailable" instead of letting it reach the caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.FaceSubmissionService
import es.rentatec.decatransportes.model.PassengerInvoice

internal suspend fun refreshFaceStatus(
    token: String,
    statusState: MutableState<String>,
    service: FaceSubmissionService,
    companyId: Long,
    invoice: PassengerInvoice,
    trusted: String,
    verifiedResponseState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        refresh(token, statusState, service, companyId, invoice, trusted, verifiedResponseState)
    } catch (_: Exception) {
        statusState.value = "unavailable"
    } finally {
        // Cleared in finally so the busy flag drops after success and failure alike.
        busyState.value = false
    }
}

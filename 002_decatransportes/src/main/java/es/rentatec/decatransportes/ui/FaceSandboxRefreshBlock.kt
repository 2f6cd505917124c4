/*
 * Runs faceSandboxRefresh and reports any exception as the status text "unavailable". Whatever
 * happens, it clears the busy flag in finally.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.FaceSubmissionService
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.faceSandboxRefreshBlock(
    token: String,
    statusState: MutableState<String>,
    service: FaceSubmissionService,
    companyId: Long,
    invoice: PassengerInvoice,
    verifiedState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        faceSandboxRefresh(token, statusState, service, companyId, invoice, verifiedState)
    } catch (_: Exception) {
        // Coroutine cancellation is also an Exception, so it lands here and shows as unavailable
        // too.
        statusState.value = "unavailable"
    } finally {
        busyState.value = false
    }
}

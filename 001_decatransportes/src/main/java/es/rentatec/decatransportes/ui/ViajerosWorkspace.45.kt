/*
 * Runs a service collaborator transfer for the active company's quote while keeping shared Compose
 * state consistent. It refuses to start while another operation runs or unsaved edits exist, then
 * marks the state busy and not ready, calls the API under the save mutex on the IO dispatcher, and
 * rejects the result if the quote identity changed during the call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.ServiceCollaboratorMutation
import es.rentatec.decatransportes.model.ServiceCollaboratorSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Sends a service collaborator change to the server while holding the save lock.
// The result is only accepted if the active quote identity did not change meanwhile.
private suspend fun mutateServiceCollaborator(
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    collaboratorTransferPaused: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveState: MutableState<String>,
    api: DecaApiClient,
    pending: ServiceCollaboratorMutation
): ServiceCollaboratorSnapshot {
    // A running operation, or a pending snapshot from a different company, fails with a 409
    // conflict.
    if (busy.value || pending.snapshot.companyId != companyId.value) {
        throw DecaApiException(
            errorCode = "collaborator_not_ready",
            message = "Espera a que termine la operación de la empresa activa.",
            status = 409,
            conflict = true
        )
    }
    // Unless a transfer is already paused, the database must be ready for this company, with no
    // snapshot conflict and no unsaved edits, meaning opsData still equals lastSavedData.
    if (!collaboratorTransferPaused.value &&
        (databaseReadyCompanyId.longValue != companyId.value ||
            snapshotConflict.value ||
            opsData.value != lastSavedData.value)
    ) {
        throw DecaApiException(
            errorCode = "collaborator_not_ready",
            message = "Guarda o actualiza los cambios pendientes antes de transferir el servicio.",
            status = 409,
            conflict = true
        )
    }
    // The identity is captured before suspending so that later comparisons can detect a company or
    // quote switch.
    val identity = currentQuoteIdentity.value
    busy.value = true
    collaboratorTransferPaused.value = true
    // Readiness and the paused flag are not restored here; only busy is cleared on exit.
    databaseReadyCompanyId.longValue = 0L
    saveState.value = "loading"
    try {
        return saveMutex.withLock {
            withContext(Dispatchers.IO) {
                api.mutateServiceCollaborator(identity.third, pending)
            }
        }.also {
            // If the identity changed, check throws IllegalStateException and the server result is
            // not returned.
            check(identity == currentQuoteIdentity.value) {
                "La empresa activa ha cambiado. Actualiza su agenda."
            }
        }
    } finally {
        // After an identity change, busy is left true by this function.
        if (identity == currentQuoteIdentity.value) {
            busy.value = false
        }
    }
}

/*
 * Checks run in two stages. Synchronous gates reject the request with a visible message, or
 * silently while the cooldown is running. Only then does a coroutine read the remote services off
 * the main thread, re-validate the session and the service, record the cooldown and send. Company
 * id and token are captured up front and compared with the current fleet state after each
 * suspension, so results from a changed session are dropped. The busy state is passed true before
 * the launch and false in the finally block, whatever the outcome.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends a reminder about the selected service to its assigned driver, once loading and saving
// have finished and the service is still eligible. Repeat reminders wait out a one-minute cooldown.
private fun remindServiceDriver(
    token: String,
    company: CompanyAccess,
    serviceReminderAvailableAt: SnapshotStateMap<Long, Long>,
    scope: CoroutineScope,
    companyId: MutableState<Long>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    snapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    drivers: MutableState<List<DriverAccess>>,
    api: DecaApiClient,
    currentFleetCompanyId: State<Long>,
    currentFleetToken: State<String>,
    selected: PassengerService
) {
    // Captured before any suspension so later comparisons can detect a company or session switch
    // during the network calls.
    val requestedCompanyId = viajerosWorkspaceLambda4(companyId)
    val requestedToken = token
    // Null when the selected service is no longer in the loaded data; the equality check further
    // down then fails.
    val currentService = viajerosWorkspaceLambda97(opsData).services.firstOrNull { it.id == selected.id }
    // All four conditions must hold; any unsaved edit makes the loaded data differ from the last
    // saved copy and blocks the reminder.
    val operationalReady = !viajerosWorkspaceLambda59(busy) &&
        viajerosWorkspaceLambda291(databaseReadyCompanyId) == requestedCompanyId &&
        !viajerosWorkspaceLambda324(snapshotConflict) &&
        viajerosWorkspaceLambda97(opsData) == viajerosWorkspaceLambda305(lastSavedData)
    if (!operationalReady) {
        showMessage(
            message,
            error,
            "Espera a que termine la carga o el guardado antes de avisar.",
            true
        )
        return
    }
    // Equality with the freshly looked-up service rejects a stale selection whose fields changed
    // since it was picked.
    val isEligibleService = company.isOwner && company.subscriptionActive && currentService == selected &&
        serviceDriverReminderEligible(selected)
    // An inactive driver, or no driver with the assigned membership id, blocks the reminder even
    // when the service itself is eligible.
    val hasActiveDriver = viajerosWorkspaceLambda25(drivers).any { driver ->
        driver.membershipId == selected.driverMembershipId && driver.active
    }
    if (!isEligibleService || !hasActiveDriver) {
        showMessage(
            message,
            error,
            "Actualiza la ficha y comprueba que el servicio está confirmado y el conductor asignado antes de avisar.",
            true
        )
        return
    }

    // A missing entry yields 0, which is never in the future, so a first reminder passes. For
    // example, a reminder recorded at 1,000 ms ends its cooldown at 61,000; a retry at 30,000
    // returns without any message.
    val cooldownEndsAt = serviceReminderAvailableAt[selected.id] ?: 0L
    if (cooldownEndsAt > System.currentTimeMillis()) {
        return
    }
    viajerosWorkspaceLambda60(busy, true)
    scope.launch {
        try {
            val remoteEvents = withContext(Dispatchers.IO) {
                api.listRemoteServices(requestedToken, requestedCompanyId)
            }
            // Null when no remote event carries this service's id; the match check below then
            // decides whether that is acceptable.
            val remoteEvent = remoteEvents.firstOrNull { event -> event.sourceId == selected.id }
            // A failed check throws IllegalStateException with this text, which the catch block
            // shows as the error message.
            check(
                viajerosWorkspaceLambda114(currentFleetCompanyId) == requestedCompanyId &&
                    viajerosWorkspaceLambda116(currentFleetToken) == requestedToken
            ) {
                "La empresa o la sesión cambió. Vuelve a abrir la ficha."
            }
            // Read again after the remote call because the local data may have changed while the
            // coroutine was suspended.
            val serviceAtRemoteRead = viajerosWorkspaceLambda97(opsData).services.firstOrNull { entry ->
                entry.id == selected.id
            }
            check(
                serviceAtRemoteRead == selected &&
                    serviceDriverReminderMatches(selected, remoteEvent)
            ) {
                "El servicio o su lectura cambió. Actualiza la operativa antes de volver a avisar."
            }
            // Recorded before sending, so a send that throws still starts the one-minute wait.
            serviceReminderAvailableAt[selected.id] = System.currentTimeMillis() + 60_000L
            val delivered = withContext(Dispatchers.IO) {
                api.remindServiceDriver(requestedToken, requestedCompanyId, selected)
            }
            // Skipped when the company or token changed during the send, so the outcome is only
            // shown to the session that asked for it.
            if (
                viajerosWorkspaceLambda114(currentFleetCompanyId) == requestedCompanyId &&
                viajerosWorkspaceLambda116(currentFleetToken) == requestedToken
            ) {
                showMessage(
                    message,
                    error,
                    if (delivered) {
                        "Aviso enviado al conductor. La lectura seguirá pendiente hasta que abra el servicio."
                    } else {
                        "El conductor no tiene notificaciones activas. No se ha confirmado la entrega."
                    },
                    isError = !delivered
                )
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a send
            // failure.
            if (e is CancellationException) throw e
            if (
                viajerosWorkspaceLambda114(currentFleetCompanyId) == requestedCompanyId &&
                viajerosWorkspaceLambda116(currentFleetToken) == requestedToken
            ) {
                showMessage(
                    message,
                    error,
                    e.message ?: "No se pudo enviar el aviso. Comprueba el estado antes de reintentar.",
                    isError = true
                )
            }
        } finally {
            // Runs after success, failure and cancellation alike.
            viajerosWorkspaceLambda60(busy, false)
        }
    }
}

/*
 * Two helpers work on Compose state holders passed in by the caller. One reloads passenger ops
 * data from the API while holding the save mutex, then marks the state as saved for the company
 * that was active when the reload started. The other checks whether a work-order request can go
 * ahead by reading that same shared state: busy, database-ready company, snapshot conflict, and
 * current versus saved data. When the refresh succeeds, it leaves every field the second helper
 * checks in a state that lets the request through.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reloads the saved service data after a collaborator transfer, as long as the active company is unchanged.
private suspend fun refreshAfterCollaboratorTransfer(
    saveMutex: Mutex,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    busyState: MutableState<Boolean>,
    api: DecaApiClient,
    opsDataState: MutableState<PassengerOpsData?>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    databaseReadyCompanyIdState: MutableLongState,
    directoryReadyCompanyIdState: MutableLongState,
    saveStateState: MutableState<String>,
    snapshotConflictState: MutableState<Boolean>,
    collaboratorTransferPausedState: MutableState<Boolean>,
    lastSavedTimeState: MutableState<String>,
    reservationRetryKeyState: MutableIntState,
) {
    // Delegating to the holders means each read sees the latest value, including after the
    // suspension below.
    val currentQuoteIdentity by currentQuoteIdentityState
    var busy by busyState
    var opsData by opsDataState
    var lastSavedData by lastSavedDataState
    var databaseReadyCompanyId by databaseReadyCompanyIdState
    var directoryReadyCompanyId by directoryReadyCompanyIdState
    var saveState by saveStateState
    var snapshotConflict by snapshotConflictState
    var collaboratorTransferPaused by collaboratorTransferPausedState
    var lastSavedTime by lastSavedTimeState
    var reservationRetryKey by reservationRetryKeyState

    // The identity is captured before any suspension, so later comparisons can detect a company
    // switch made while the request was in flight.
    val identity = currentQuoteIdentity
    busy = true
    try {
        // Holding the shared mutex keeps this reload from interleaving with other code that locks
        // the same mutex.
        saveMutex.withLock {
            val refreshed = withContext(Dispatchers.IO) { api.desktopOps(identity.third, identity.first) }
            // If the company changed during the IO call, the throw skips every assignment, so the
            // newly active company's state is never overwritten with stale data.
            if (identity != currentQuoteIdentity) throw IllegalStateException("La empresa activa ha cambiado.")
            opsData = refreshed
            lastSavedData = refreshed
            databaseReadyCompanyId = identity.first
            directoryReadyCompanyId = identity.first
            saveState = "saved"
            snapshotConflict = false
            collaboratorTransferPaused = false
            lastSavedTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
            // Incrementing the key hands anything keyed on it a new value, for example 3 becomes
            // 4.
            reservationRetryKey += 1
        }
    } catch (exc: Exception) {
        // When the identity changed, the error is not recorded, so the new company's save state
        // stays as it is.
        if (identity == currentQuoteIdentity) {
            saveState = "error"
            databaseReadyCompanyId = 0L
        }
        // Rethrowing lets the caller handle the failure after the state has been updated.
        throw exc
    } finally {
        // When the company changed, busy is left as the new company's flow set it.
        if (identity == currentQuoteIdentity) busy = false
    }
}

// Only an owner may prepare a work order, and only from services that are already saved.
private fun requestCollaboratorWorkOrder(
    company: CompanyAccess,
    busyState: MutableState<Boolean>,
    databaseReadyCompanyIdState: MutableLongState,
    companyIdState: MutableState<Long>,
    snapshotConflictState: MutableState<Boolean>,
    opsDataState: MutableState<PassengerOpsData?>,
    lastSavedDataState: MutableState<PassengerOpsData?>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    collaboratorWorkOrderServicesState: MutableState<List<PassengerService>>,
    requested: List<PassengerService>,
) {
    val busy by busyState
    val databaseReadyCompanyId by databaseReadyCompanyIdState
    val companyId by companyIdState
    val snapshotConflict by snapshotConflictState
    val opsData by opsDataState
    val lastSavedData by lastSavedDataState
    var collaboratorWorkOrderServices by collaboratorWorkOrderServicesState

    // Non-owners return silently, with no message.
    if (!company.isOwner) return
    // Any pending save, conflict or unsaved edit blocks the request.
    if (
        busy ||
        databaseReadyCompanyId != companyId ||
        snapshotConflict ||
        opsData != lastSavedData
    ) {
        showMessage(messageState, errorState, "Espera a que se guarden los cambios del servicio antes de preparar el parte.")
        return
    }
    val requestedIds = requested.map(PassengerService::id).toSet()
    // Services are taken from the saved snapshot rather than from the request, so the stored list
    // holds the saved versions.
    val freshServices = lastSavedData?.services
        ?.filter { it.id in requestedIds }
        .orEmpty()
    // For example, requested ids {5, 7} against a snapshot that only contains 5 gives a size of 1
    // instead of 2, so the request is rejected. Ids of zero or below are also rejected.
    if (requestedIds.isEmpty() || requestedIds.any { it <= 0L } || freshServices.size != requestedIds.size) {
        showMessage(messageState, errorState, "Guarda el servicio y actualiza el listado antes de preparar el parte.", true)
        return
    }
    collaboratorWorkOrderServices = freshServices
}

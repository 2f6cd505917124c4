package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.PlanningOperationJournal
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Saves a planning change: flushes pending edits, journals the operation, sends the mutation,
 * reloads the passenger data under the save lock and updates the screen state.
 * Returns the server's answer to the mutation.
 */
suspend fun executePlanningMutation(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    planningPending: MutableState<JSONObject?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    endpoint: String,
    body: JSONObject,
    retry: Boolean = false,
): JSONObject {
    if (!planningJournalReady.value || busy.value) {
        throw IllegalStateException("Espera a que termine la operación en curso.")
    }
    // Captured once and compared again after every suspension, because the company or session can
    // change while this function is suspended.
    val identity = Triple(companyId.value, initialSession.account.id, token)
    if (identity != currentQuoteIdentity.value) {
        throw IllegalStateException("La empresa o la sesión ha cambiado. Vuelve a abrir la planificación.")
    }
    // A retry replays the pending operation itself, so it is exempt from this check.
    if (!retry && planningPending.value != null) {
        throw IllegalStateException("Hay una operación pendiente. Recupérala desde Rutas escolares antes de continuar.")
    }
    busy.value = true
    var journaled = false
    // True only between writing the journal and the mutation returning. A structured rejection in
    // that window means the server did not apply the operation, so the journal can be dropped. Any
    // later failure keeps it.
    var clearJournalOnPreSendFailure = false
    val previousConflict = snapshotConflict.value
    try {
        // Pending edits are flushed first so the mutation runs against saved data. Retries skip
        // this.
        if (!retry) {
            flushLatest(
                snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex,
                quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
                databaseSaveWarningShown, reservationView, reservationRetryKey, identity.first,
            )
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa o la sesión ha cambiado. Vuelve a abrir la planificación.")
        }
        // Journaled before sending, so an interrupted send leaves a record to recover under the
        // same request_key.
        withContext(Dispatchers.IO) {
            PlanningOperationJournal.save(identity.second, identity.first, endpoint, body)
        }
        journaled = true
        clearJournalOnPreSendFailure = true
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        planningPending.value = JSONObject().put("endpoint", endpoint).put("body", body)
        // Marks the local snapshot as out of sync until the reload succeeds.
        snapshotConflict.value = true
        val mutation = withContext(Dispatchers.IO) {
            api.planningMutation(identity.third, identity.first, endpoint, body)
        }
        clearJournalOnPreSendFailure = false
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        // Reloads under saveMutex so the fresh snapshot cannot interleave with a save in
        // flushLatest.
        var refreshed = saveMutex.withLock {
            withContext(Dispatchers.IO) {
                api.desktopOps(identity.third, identity.first).let { remote ->
                    PassengerOpsStore.bootstrap(identity.first, emptyList(), emptyList(), documents.value, remote)
                }
            }
        }
        // The server confirmed the delete but the reloaded services still list the source_id.
        // Throwing here keeps the journal, since the flag is already false, so the same operation
        // can be checked again.
        if (endpoint == "vehicle_tasks.php" && body.optString("action") == "delete" &&
            refreshed.services.any { it.id == body.getLong("source_id") }
        ) {
            throw IllegalStateException("La eliminación está confirmada, pero el listado aún no se ha actualizado. Comprueba la misma operación.")
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Recupera la operación en su cuenta original.")
        }
        opsData.value = refreshed
        lastSavedData.value = refreshed
        databaseReadyCompanyId.longValue = identity.first
        directoryReadyCompanyId.longValue = identity.first
        savedVehicles.value = refreshed.vehicles.map { SavedVehicle(it.internalName, it.plate) }
        savedContractors.value = refreshed.clients.map { SavedContractor(it.name, it.taxId, it.address) }
        // The journal is cleared only after the refreshed data is applied.
        withContext(Dispatchers.IO) {
            PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
        }
        if (identity != currentQuoteIdentity.value) {
            throw IllegalStateException("La empresa ha cambiado. Actualiza la planificación en su cuenta original.")
        }
        planningPending.value = null
        snapshotConflict.value = false
        saveState.value = "saved"
        reservationRetryKey.intValue++
        showMessage(message, error, "Planificación guardada y agenda actualizada.")
        return mutation
    } catch (failure: Exception) {
        if (journaled && clearJournalOnPreSendFailure &&
            failure is DecaApiException &&
            failure.structuredRejection &&
            identity == currentQuoteIdentity.value
        ) {
            withContext(Dispatchers.IO) {
                PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
            }
            planningPending.value = null
            // A rejected retry clears the conflict, while a fresh attempt restores the state it
            // had before.
            snapshotConflict.value = if (retry) false else previousConflict
            saveState.value = "saved"
            showMessage(message, error, failure.message ?: "La operación no se ha guardado.", true)
        } else if (journaled && identity == currentQuoteIdentity.value) {
            saveState.value = "error"
            snapshotConflict.value = true
            showMessage(message, error, "Conservamos esta operación para comprobarla con la misma clave en Rutas escolares. ${failure.message ?: "Error de conexión"}", true)
        }
        // The failure is always rethrown to the caller after the state is updated.
        throw failure
    } finally {
        // If the identity changed, busy is left as it is.
        if (identity == currentQuoteIdentity.value) {
            busy.value = false
        }
    }
}

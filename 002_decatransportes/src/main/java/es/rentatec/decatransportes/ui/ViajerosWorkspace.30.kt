/*
 * A Compose screen holds one session's passenger-operations state and sends planning mutations to
 * the server, with a local journal kept alongside. Most state is keyed on the session token, and
 * some also on the company id, so changing either key starts that state fresh.
 * executePlanningMutation follows a fixed order: check readiness and identity, call flushLatest,
 * journal the request, send it, reload the ops data under saveMutex, apply that data, then clear
 * the journal. The identity is checked again after each suspension point, so a company or session
 * switch during the call stops the flow before later results are written.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@Composable
fun ViajerosWorkspace(initialSession: SessionPayload, onLogout: () -> Unit, onOpenOnboarding: (() -> Unit)? = null) {
    val api = remember { DecaApiClient() }
    val session = initialSession

    val token = session.token

    // remember(token) drops this value and creates a new one whenever the token changes.
    var opsData by remember(token) { mutableStateOf<PassengerOpsData?>(null) }
    var documents by remember(token) { mutableStateOf<List<DecaDocument>>(emptyList()) }
    var snapshotConflict by remember(token) { mutableStateOf(false) }
    var showSnapshotConflictDialog by remember(token) { mutableStateOf(false) }
    var lastSavedData by remember(token) { mutableStateOf<PassengerOpsData?>(null) }
    var saveState by remember(token) { mutableStateOf("init") }
    var lastSavedTime by remember(token) { mutableStateOf("") }
    var databaseSaveWarningShown by remember(token) { mutableStateOf(false) }

    // Held while the reload after a mutation builds fresh ops data, so that reload never overlaps
    // other holders of this lock.
    val saveMutex = remember(token) { Mutex() }

    var busy by remember(token) { mutableStateOf(false) }
    var planningPending by remember(token) { mutableStateOf<JSONObject?>(null) }
    var planningJournalReady by remember(token) { mutableStateOf(false) }
    var savedVehicles by remember(token, session.companyId) { mutableStateOf<List<SavedVehicle>>(emptyList()) }
    var savedContractors by remember(token, session.companyId) { mutableStateOf<List<SavedContractor>>(emptyList()) }
    // Set to the company id after a successful planning refresh; 0 is the starting value.
    var databaseReadyCompanyId by remember(token, session.companyId) { mutableLongStateOf(0L) }
    var directoryReadyCompanyId by remember(token, session.companyId) { mutableLongStateOf(0L) }
    // rememberSaveable keeps the message and error flag across configuration changes, not only
    // across recompositions.
    var message by rememberSaveable(token) { mutableStateOf<String?>(null) }
    var error by rememberSaveable(token) { mutableStateOf(false) }

    var companyId by remember(token) { mutableStateOf(session.companyId) }
    // rememberUpdatedState always reads the latest company, account and token, so suspended code
    // can compare the identity it captured with the current one.
    val currentQuoteIdentity by rememberUpdatedState(Triple(companyId, session.account.id, token))

    // Incremented after each confirmed mutation; it is also reset when the token or the session
    // company changes.
    var reservationRetryKey by remember(token, session.companyId) { mutableIntStateOf(0) }
    var reservationView by remember(token) { mutableStateOf<CircuitReservationView?>(null) }

    // Throws IllegalStateException from any failed check. A successful call returns the server's
    // mutation response after local state is refreshed. A failed call rethrows the original
    // exception after recording whether the journal entry was kept.
    suspend fun executePlanningMutation(endpoint: String, body: JSONObject, retry: Boolean = false): JSONObject {
        check(planningJournalReady && !busy) { "Espera a que termine la operaci\u00f3n en curso." }
        val identity = Triple(companyId, initialSession.account.id, token)
        check(identity == currentQuoteIdentity) {
            "La empresa o la sesi\u00f3n ha cambiado. Vuelve a abrir la planificaci\u00f3n."
        }
        // A retry is allowed while an operation is pending, because it resends that pending
        // operation.
        check(retry || planningPending == null) {
            "Hay una operaci\u00f3n pendiente. Recup\u00e9rala desde Rutas escolares antes de continuar."
        }
        busy = true
        // journaled: the operation was written to the local journal; confirmed: the server accepted it
        var journaled = false
        var confirmed = false
        val priorConflict = snapshotConflict
        try {
            try {
                // flushLatest runs only on the first attempt; a retry skips it.
                if (!retry) {
                    flushLatest(identity.first)
                }
                check(identity == currentQuoteIdentity) {
                    "La empresa o la sesi\u00f3n ha cambiado. Vuelve a abrir la planificaci\u00f3n."
                }
                // The request is saved to the journal before it is sent, so a failed or
                // interrupted send still leaves a record keyed by account and company.
                withContext(Dispatchers.IO) {
                    PlanningOperationJournal.save(identity.second, identity.first, endpoint, body)
                }
                journaled = true
                check(identity == currentQuoteIdentity) {
                    "La empresa ha cambiado. Recupera la operaci\u00f3n en su cuenta original."
                }
                // The pending marker and conflict flag are raised before the network call and are
                // only lowered once the journal entry is cleared.
                planningPending = JSONObject().put("endpoint", endpoint).put("body", body)
                snapshotConflict = true
                val mutation = withContext(Dispatchers.IO) {
                    api.planningMutation(identity.third, identity.first, endpoint, body)
                }
                // After this point the server has accepted the operation, so a later failure keeps
                // the journal entry instead of discarding it.
                confirmed = true
                check(identity == currentQuoteIdentity) {
                    "La empresa ha cambiado. Recupera la operaci\u00f3n en su cuenta original."
                }
                val fresh = saveMutex.withLock {
                    withContext(Dispatchers.IO) {
                        val remote = api.desktopOps(identity.third, identity.first)
                        PassengerOpsStore.bootstrap(identity.first, emptyList(), emptyList(), documents, remote)
                    }
                }
                // After a delete, the reloaded services must no longer contain source_id. For
                // example, if source_id is 42 and service 42 is still listed, the check throws and
                // the error branch keeps the journal entry.
                if (endpoint == "vehicle_tasks.php" && body.optString("action") == "delete") {
                    check(fresh.services.none { it.id == body.getLong("source_id") }) {
                        "La eliminaci\u00f3n est\u00e1 confirmada, pero el listado a\u00fan no se ha actualizado. Comprueba la misma operaci\u00f3n."
                    }
                }
                check(identity == currentQuoteIdentity) {
                    "La empresa ha cambiado. Recupera la operaci\u00f3n en su cuenta original."
                }
                opsData = fresh
                lastSavedData = fresh
                databaseReadyCompanyId = identity.first
                directoryReadyCompanyId = identity.first
                savedVehicles = fresh.vehicles.map { SavedVehicle(it.internalName, it.plate) }
                savedContractors = fresh.clients.map { SavedContractor(it.name, it.taxId, it.address) }
                withContext(Dispatchers.IO) {
                    // body must contain request_key; getString throws JSONException if it is
                    // missing.
                    PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
                }
                check(identity == currentQuoteIdentity) {
                    "La empresa ha cambiado. Actualiza la planificaci\u00f3n en su cuenta original."
                }
                planningPending = null
                snapshotConflict = false
                saveState = "saved"
                reservationRetryKey += 1
                showMessage("Planificaci\u00f3n guardada y agenda actualizada.")
                return mutation
            } catch (failure: Exception) {
                // The journal entry is discarded only when it was written, the server never
                // confirmed the operation, the rejection was structured, and the identity is
                // unchanged.
                if (journaled && !confirmed && failure is DecaApiException && failure.structuredRejection &&
                    identity == currentQuoteIdentity
                ) {
                    // The server rejected the operation explicitly, so the journal entry is discarded
                    withContext(Dispatchers.IO) {
                        PlanningOperationJournal.clear(identity.second, identity.first, body.getString("request_key"))
                    }
                    planningPending = null
                    // A rejected retry clears the conflict. A first attempt restores the conflict
                    // flag that was in place before the call.
                    snapshotConflict = if (retry) false else priorConflict
                    saveState = "saved"
                    showMessage(failure.message ?: "La operaci\u00f3n no se ha guardado.", true)
                } else if (journaled && identity == currentQuoteIdentity) {
                    saveState = "error"
                    snapshotConflict = true
                    showMessage(
                        "Conservamos esta operaci\u00f3n para comprobarla con la misma clave en Rutas escolares. " +
                            (failure.message ?: "Error de conexi\u00f3n"),
                        true
                    )
                }
                // The failure is rethrown in every branch; when the identity has changed, neither
                // branch changes any state.
                throw failure
            }
        } finally {
            // busy is reset only if the identity still matches the one captured at the start.
            if (identity == currentQuoteIdentity) {
                busy = false
            }
        }
    }
}

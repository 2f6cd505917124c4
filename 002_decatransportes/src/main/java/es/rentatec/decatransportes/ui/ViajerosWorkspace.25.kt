/*
 * Saves a passenger client and returns it only after the persisted snapshot holds a record equal
 * to the one sent. The function checks that nothing else is running, flushes, upserts the client
 * into the local operations data, persists that snapshot, flushes again and then compares the
 * saved copy with the expected record. The state holders passed in carry the busy flags, conflict
 * flags and save status. The busy flags are raised for the whole call. On failure it may flag a
 * conflict, rolls the client back out of the local data and rethrows.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.Locale

/** Guarda un cliente y confirma la ficha semántica completa tras la persistencia. */
private suspend fun saveClientConfirmed(
    initialSession: SessionPayload,
    token: String,
    clientSaveRequestIds: MutableMap<String, Long>,
    busy: MutableState<Boolean>,
    clientSaveBusy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    planningJournalReady: MutableState<Boolean>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    candidate: PassengerClient,
    requestId: String,
): PassengerClient {
    // Uses check, so a failed guard throws IllegalStateException with the Spanish message and no
    // state is touched yet.
    check(
        !busy.value &&
            !clientSaveBusy.value &&
            databaseReadyCompanyId.longValue == companyId.value
    ) { "Espera a que termine la carga o el guardado y vuelve a intentarlo." }
    check(
        !snapshotConflict.value &&
            planningJournalReady.value &&
            planningPending.value == null
    ) { "Resuelve el guardado pendiente de la operativa antes de guardar el cliente." }
    // The company is captured once, so every later step targets the same company even if companyId
    // changes during a suspension.
    val targetCompanyId = companyId.value
    // This triple is compared with currentQuoteIdentity after each suspending phase to detect a
    // change of company, account or token.
    val identity = Triple(targetCompanyId, initialSession.account.id, token)
    busy.value = true
    clientSaveBusy.value = true
    // These are declared outside the try so the catch block can tell how far the save got.
    var previousSnapshot: PassengerOpsData? = null
    var submittedSnapshot: PassengerOpsData? = null
    var attemptedClient: PassengerClient? = null
    var mayHaveReachedSave = false
    try {
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            targetCompanyId
        )
        check(
            identity == currentQuoteIdentity.value
        ) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // A new client (id zero or less) gets its id from clientSaveRequestIds keyed by requestId.
        // A retry with the same requestId reuses the id from the first attempt, for example 17,
        // instead of calling nextId again.
        val clientId = if (candidate.id > 0L) candidate.id else clientSaveRequestIds.getOrPut(requestId) { opsData.value.nextId() }
        // The tax id is trimmed and uppercased with Locale.ROOT, so " b123 " becomes "B123". The
        // saved record must equal this value exactly.
        val expected =
            candidate.copy(
                id = clientId,
                taxId = candidate.taxId.trim().uppercase(Locale.ROOT)
            )
        // The snapshot taken before the upsert is kept for rollbackUnconfirmedClient.
        previousSnapshot = opsData.value
        attemptedClient = expected
        val submitted =
            PassengerOpsStore.upsertClient(
                targetCompanyId,
                opsData.value,
                expected
            )
        submittedSnapshot = submitted
        // The upserted data is shown locally before it is persisted.
        opsData.value = submitted
        saveState.value = "saving"
        // From here on the server may have stored the client even if an exception follows.
        mayHaveReachedSave = true
        persistSnapshot(
            saveMutex,
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            opsData,
            api,
            token,
            saveState,
            lastSavedData,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            submitted,
            targetCompanyId
        )
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            targetCompanyId
        )
        check(
            identity == currentQuoteIdentity.value
        ) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // Confirmation reads lastSavedData rather than opsData, finds the record by id and then
        // requires full equality. Any differing field fails the check.
        val confirmed =
            lastSavedData.value?.clients?.firstOrNull {
                it.id == clientId
            }
        check(confirmed != null && confirmed == expected) {
            "No se ha confirmado la ficha completa del cliente. Vuelve a intentar el guardado."
        }
        // The favourites update runs inside runCatching, so a failure there does not turn a
        // confirmed save into an error.
        runCatching {
            FavoritesStore.saveContractor(
                ProductModule.VIAJEROS,
                targetCompanyId,
                SavedContractor(
                    confirmed.name,
                    confirmed.taxId,
                    confirmed.address
                )
            )
            savedContractors.value =
                FavoritesStore.contractors(
                    ProductModule.VIAJEROS,
                    targetCompanyId
                )
        }
        showMessage(message, error, "Cliente guardado en la agenda.")
        return confirmed
    } catch (error: Exception) {
        // The local state is only repaired while the same company and session are active.
        if (identity == currentQuoteIdentity.value) {
            val targetedClient = attemptedClient
            val previous = previousSnapshot
            val submitted = submittedSnapshot
            // If the saved data already contains the exact attempted record, the save went through
            // despite the exception.
            val confirmed =
                targetedClient != null &&
                    lastSavedData.value?.clients?.any { it == targetedClient } == true
            // A structured 4xx rejection (other than timeout or conflict) means the server did not store the client.
            val likelyRejected =
                (error as? DecaApiException)?.let {
                    it.structuredRejection &&
                        it.status in 400..499 &&
                        it.status !in setOf(408, 409)
                } == true
            // The outcome is unknown here: the save was reached, is unconfirmed and was not
            // clearly rejected, for example after a 408 or 409 or a non-API exception. The
            // snapshot is then marked as conflicted. clientOperationNeedsReview is set only when
            // no conflict was already flagged.
            if (mayHaveReachedSave && !confirmed && !likelyRejected) {
                if (!snapshotConflict.value) {
                    clientOperationNeedsReview.value = true
                }
                snapshotConflict.value = true
                showSnapshotConflictDialog.value = true
            }
            // The rollback only runs when the upsert actually happened, which means all three
            // captures are set.
            if (targetedClient != null && previous != null && submitted != null) {
                opsData.value =
                    rollbackUnconfirmedClient(
                        current = opsData.value,
                        previous = previous,
                        submitted = submitted,
                        attempted = targetedClient,
                        saved = lastSavedData.value
                    )
            }
            saveState.value = "error"
        }
        // The exception is rethrown so the caller sees the failure after the local state has been
        // repaired.
        throw error
    } finally {
        // clientSaveBusy is always cleared. busy is cleared only if the identity still matches;
        // otherwise it is left as it is.
        clientSaveBusy.value = false
        if (identity == currentQuoteIdentity.value) busy.value = false
    }
}

/*
 * Confirms a passenger service and saves it with its DeCA document left pending, driven entirely
 * by Compose state holders passed in by the caller. A guard checks the busy flag, the
 * database-ready company and any snapshot conflict, then a coroutine flushes earlier edits,
 * upserts and persists a confirmed copy, and re-reads the stored data under the shared save mutex.
 * An identity triple of company, account and token is compared with currentQuoteIdentity after
 * suspensions, so results for a quote that has since changed are dropped.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.decaLegalKey
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.concurrent.CancellationException
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Saves a confirmed passenger service without generating its DeCA document: it checks that the quote is
// still current, persists the snapshot, re-reads the stored operation data under the save mutex, verifies
// that the service stayed confirmed with the DeCA pending and reports the outcome to the user.
private fun saveServiceWithoutDeca(
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    candidate: PassengerService
) {
    // A save starts only when none is running, the database is ready for the selected company and
    // no conflict is open; any other call falls through to the rejection at the end.
    if (!busy.value && databaseReadyCompanyId.longValue == companyId.value && !snapshotConflict.value) {
        val targetCompanyId = companyId.value
        // Captured before launching; if the company, account or token changes meanwhile, for
        // example company 7 becoming 9, the later comparisons fail and the coroutine stops without
        // touching state.
        val identity = Triple(targetCompanyId, initialSession.account.id, token)
        // Set before launching, so a second call made before the coroutine runs is already
        // rejected by the guard.
        busy.value = true
        scope.launch {
            // Set once the confirmed snapshot is about to be persisted; a later failure then needs review.
            var snapshotWasSaved = false
            try {
                // Awaited before the confirmed copy is built, so the upsert reads opsData only
                // after this call returns.
                flushLatest(
                    snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData,
                    saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown,
                    reservationView, reservationRetryKey, targetCompanyId
                )
                if (identity != currentQuoteIdentity.value) return@launch
                // Zero matches no company, so the guard rejects new saves while this one is in
                // flight.
                databaseReadyCompanyId.longValue = 0L
                saveState.value = "loading"
                // Clearing the document id, the update flag and the error makes the stored record
                // read as confirmed with the DeCA not yet created.
                val confirmedService = candidate.copy(
                    status = PassengerServiceStatus.CONFIRMED,
                    decaDocumentId = 0L,
                    decaNeedsUpdate = false,
                    decaLastError = ""
                )
                val confirmedData = PassengerOpsStore.upsertService(targetCompanyId, opsData.value, confirmedService)
                opsData.value = confirmedData
                // Set before persisting, so a failure thrown by persistSnapshot itself is also
                // treated as a possibly written snapshot.
                snapshotWasSaved = true
                persistSnapshot(
                    saveMutex, snapshotConflict, companyId, showSnapshotConflictDialog, opsData,
                    api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown,
                    reservationView, reservationRetryKey, opsData.value, targetCompanyId
                )
                // Reading under saveMutex keeps another save from writing between persistence and
                // this check; the network call runs on Dispatchers.IO.
                val verifiedData = saveMutex.withLock {
                    withContext(Dispatchers.IO) { api.loadPassengerOps(token, targetCompanyId) }
                }
                if (identity != currentQuoteIdentity.value) {
                    return@launch
                }
                val savedService = verifiedData.services.firstOrNull { it.id == confirmedService.id }
                // Any false condition makes check throw IllegalStateException with this message,
                // which lands in the catch below with snapshotWasSaved true.
                check(
                    savedService != null &&
                        savedService.status == PassengerServiceStatus.CONFIRMED &&
                        savedService.decaDocumentId <= 0L &&
                        !savedService.decaNeedsUpdate &&
                        savedService.tripGroupId == 0L &&
                        savedService.reference == confirmedService.reference &&
                        decaLegalKey(savedService) == decaLegalKey(confirmedService)
                ) {
                    "No se pudo comprobar que el servicio quedara confirmado con el DeCA pendiente."
                }
                // Both get the server copy, so the screen and the last-saved baseline show no
                // unsaved difference.
                opsData.value = verifiedData
                lastSavedData.value = verifiedData
                databaseReadyCompanyId.longValue = targetCompanyId
                saveState.value = "saved"
                showMessage(
                    message, error,
                    "Servicio confirmado y guardado. DeCA pendiente; puedes crearlo con «Generar DeCA ahora»."
                )
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported to the user as a
                // failed save.
                throw cancelled
            } catch (failure: Exception) {
                if (identity != currentQuoteIdentity.value) return@launch
                // Once the snapshot may have been written, the stored state is uncertain, so the
                // conflict flag and dialog block further saves until the operation is reviewed.
                if (snapshotWasSaved) {
                    snapshotConflict.value = true
                    documentOperationNeedsReview.value = true
                    databaseReadyCompanyId.longValue = targetCompanyId
                    saveState.value = "error"
                    showSnapshotConflictDialog.value = true
                } else {
                    // Nothing was persisted yet, so the candidate is handed back to serviceSeed to
                    // be retried.
                    serviceSeed.value = candidate
                }
                showMessage(
                    message, error,
                    "No se pudo comprobar el guardado. Revisa el servicio antes de reintentar. ${failure.message.orEmpty()}",
                    true
                )
            } finally {
                // Only the run that still matches the current quote clears busy.
                if (identity == currentQuoteIdentity.value) busy.value = false
            }
        }
        return
    }
    // A rejected call keeps the candidate in serviceSeed and reports the wait as an error.
    serviceSeed.value = candidate
    showMessage(message, error, "Espera a que termine el guardado o recarga la operativa antes de confirmar.", true)
}

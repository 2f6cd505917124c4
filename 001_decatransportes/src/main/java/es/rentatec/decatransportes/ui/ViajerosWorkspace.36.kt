/*
 * Confirms a passenger service and saves it with its DeCA document left pending, then re-reads the
 * stored operations to check that the save took effect. The caller's Compose state is passed in,
 * and this code reads and writes it directly. After a guard check, the function sets busy and
 * launches a coroutine that runs these steps in order: flush pending saves, apply the confirmed
 * service locally, persist the snapshot, re-read under saveMutex, verify, then notify the driver.
 * After each suspension, state is written only while the captured (company, account, token)
 * identity still equals currentQuoteIdentity. Cancellation is rethrown. Other failures raise a
 * snapshot conflict if persistence had started, and otherwise just restore the candidate.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private fun saveServiceWithoutDeca(
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    serviceSeed: MutableState<PassengerService>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    saveMutex: Mutex,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    candidate: PassengerService,
    previous: PassengerService
) {
    // Each of these conditions means a save is already running, or the loaded data may not match
    // the database for this company. Putting the candidate back in serviceSeed keeps the user's
    // edits so they can retry.
    if (
        busy.value ||
        databaseReadyCompanyId.longValue != companyId.value ||
        snapshotConflict.value
    ) {
        serviceSeed.value = candidate
        showMessage(message, error, "Espera a que termine el guardado o recarga la operativa antes de confirmar.", true)
        return
    }
    // The target company and identity are fixed before launch. If the user switches company or
    // session mid-save, the write still goes to the original company, and the identity checks stop
    // the old result from touching the new session's screen.
    val targetCompanyId = companyId.value; val identity = Triple(targetCompanyId, initialSession.account.id, token)
    // Busy is set before launching, so a second confirm tap fails the guard above. The finally
    // block clears it again, but only while the identity still matches.
    busy.value = true
    // Solo se toca el estado visible mientras la identidad (empresa, cuenta, token) siga siendo la actual.
    scope.launch {
        // Indica si ya se aplicó el cambio local y se intentó grabar el snapshot.
        var persistStarted = false
        try {
            // Vacía primero cualquier guardado pendiente antes de grabar el servicio.
            flushLatest(snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, targetCompanyId)
            // If the session changed during the flush, the coroutine returns before any local
            // change, so nothing is written for the stale identity.
            if (identity != currentQuoteIdentity.value) return@launch
            // While the save runs, readiness is cleared, so the guard above refuses new
            // confirmations for any non-zero companyId.
            databaseReadyCompanyId.longValue = 0L
            saveState.value = "loading"
            // The service is stored as confirmed with no DeCA document (id 0), no update flag and
            // an empty DeCA error, which is how it is marked as DeCA pending.
            val pending = candidate.copy(status = PassengerServiceStatus.CONFIRMED, decaDocumentId = 0L, decaNeedsUpdate = false, decaError = "")
            opsData.value = PassengerOpsStore.upsertService(targetCompanyId, opsData.value, pending)
            // From here on the database may hold a partial write. A failure now takes the conflict
            // path instead of just restoring the form.
            persistStarted = true
            persistSnapshot(
                saveMutex,
                snapshotConflict,
                companyId,
                showSnapshotConflictDialog,
                opsData,
                quoteAcceptanceInFlight,
                collaboratorTransferPaused,
                api,
                token,
                saveState,
                lastSavedData,
                lastSavedTime,
                databaseSaveWarningShown,
                reservationView,
                reservationRetryKey,
                opsData.value,
                targetCompanyId,
            )
            // Relee la operativa bajo el mismo mutex que protege los guardados.
            val fresh = saveMutex.withLock { withContext(Dispatchers.IO) { fetchFreshOps(api, token, targetCompanyId) } }
            // A re-read that finishes after a session switch is discarded without updating any
            // state.
            if (identity != currentQuoteIdentity.value) return@launch
            // El servicio releído debe seguir confirmado, sin DeCA ni grupo de viaje y con la misma identidad legal.
            val saved = fresh.services.firstOrNull { it.id == pending.id }
            // check throws IllegalStateException when any condition fails. For example, a re-read
            // service with tripGroupId 5 fails here, and because persistStarted is true the catch
            // marks a snapshot conflict and sets documentOperationNeedsReview. decaDocumentId <= 0
            // accepts zero or negative ids.
            check(
                saved != null &&
                    saved.status == PassengerServiceStatus.CONFIRMED &&
                    saved.decaDocumentId <= 0L &&
                    !saved.decaNeedsUpdate &&
                    saved.tripGroupId == 0L &&
                    saved.reference == pending.reference &&
                    saved.decaLegalKey() == pending.decaLegalKey()
            ) {
                "No se pudo comprobar que el servicio quedara confirmado con el DeCA pendiente."
            }
            // opsData and lastSavedData both take the re-read data so they agree, and readiness is
            // restored only after verification succeeds.
            opsData.value = fresh
            lastSavedData.value = fresh; databaseReadyCompanyId.longValue = targetCompanyId; saveState.value = "saved"
            // The identity lambda lets the notification step check whether the session is still
            // current.
            val notice = notifySavedServiceAssignment(
                previous,
                saved,
                { identity == currentQuoteIdentity.value },
                savedServiceNoticeAction(api, identity, targetCompanyId),
            )
            if (identity == currentQuoteIdentity.value) {
                // Each warning starts with a space so it can be appended directly after the
                // success sentence.
                val warning = when (notice) {
                    SavedServiceNotice.NO_DRIVER -> " Asigna un conductor para poder avisarle."
                    SavedServiceNotice.UNDELIVERED -> " No se ha confirmado la entrega del aviso. Revisa el acceso móvil y usa «Volver a avisar al conductor»; no hace falta crear el servicio otra vez."
                    SavedServiceNotice.FAILED -> " No se pudo enviar el aviso. Usa «Volver a avisar al conductor» para reintentarlo; el servicio ya está guardado."
                    else -> ""
                }
                // A non-empty warning is passed as true to showMessage, the same flag the guard
                // and failure messages pass. For example, NO_DRIVER appends the hint to assign a
                // driver, while a notice the when does not list appends nothing and passes false.
                showMessage(
                    message,
                    error,
                    "Servicio confirmado y guardado. DeCA pendiente; puedes crearlo con «Generar DeCA ahora»." + warning,
                    warning.isNotEmpty(),
                )
            }
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { if (identity == currentQuoteIdentity.value) { if (persistStarted) { snapshotConflict.value = true; documentOperationNeedsReview.value = true; databaseReadyCompanyId.longValue = targetCompanyId; saveState.value = "error"; showSnapshotConflictDialog.value = true } else { serviceSeed.value = candidate }; showMessage(message, error, "No se pudo comprobar el guardado. Revisa el servicio antes de reintentar. ${exception.message.orEmpty()}", true) } } finally { if (identity == currentQuoteIdentity.value) busy.value = false }
    }
}

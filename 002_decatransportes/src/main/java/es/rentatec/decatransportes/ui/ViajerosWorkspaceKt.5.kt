/*
 * Saves the current passenger operations for a company by passing the latest opsData value to
 * persistSnapshot until lastSavedData matches it. A snapshot conflict flagged for this same
 * company stops any save: the dialog is shown and a 409 DecaApiException is thrown. The save,
 * conflict, warning and reservation state holders are shared with persistSnapshot.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.sync.Mutex

// Saves the current data up to three times until the last saved snapshot matches it.
internal suspend fun flushLatest(
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    id: Long
) {
    // The conflict flag only blocks when id equals companyId, so a conflict recorded for another
    // company does not stop this save.
    if (snapshotConflict.value && id == companyId.value) {
        showSnapshotConflictDialog.value = true
        throw DecaApiException("snapshot_conflict", "Recarga la operativa del servidor antes de continuar.", 409)
    }
    repeat(3) {
        // Checked before every pass, so data already in sync causes no save. Each pass reads
        // opsData.value again, picking up edits made during the previous save.
        if (lastSavedData.value == opsData.value) return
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
            opsData.value,
            id
        )
    }
    // If edits keep arriving during all three passes, the data still differs here and the caller
    // is asked to retry.
    if (lastSavedData.value != opsData.value) {
        throw IllegalStateException("Hay actualizaciones en curso. Vuelve a intentar el guardado.")
    }
}

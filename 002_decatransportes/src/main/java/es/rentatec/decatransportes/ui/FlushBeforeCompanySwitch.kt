/*
 * Writes pending passenger-ops changes before switching the active company, then clears the old
 * company's selection state. The work runs under the busy flag. runCatching wraps the flush, so
 * any throw stops the switch, sets saveState to "error" and asks the user to save first. The flush
 * runs only when the loaded database belongs to the current company; otherwise the switch goes
 * ahead with no flush.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.sync.Mutex

private suspend fun flushBeforeCompanySwitch(
    busy: MutableState<Boolean>, databaseReadyCompanyId: MutableLongState, companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>, showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView>, reservationRetryKey: MutableIntState,
    target: CompanyAccess, pendingDecaServiceId: MutableLongState, pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>, revision: MutableState<DecaDocument?>, message: MutableState<String?>, error: MutableState<Boolean>
) {
    busy.value = true
    val result = runCatching {
        // Pending changes are only flushed when the database is loaded for the current company.
        if (databaseReadyCompanyId.longValue == companyId.value) {
            // The current company id is passed separately, so the save targets the company being
            // left and not the target.
            flushLatest(snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, companyId.value)
        }
    }
    // On success the pending services, draft and revision are cleared so nothing chosen under the
    // previous company stays active.
    if (result.isSuccess) { companyId.value = target.companyId; pendingDecaServiceId.longValue = 0L; pendingCanariasService.value = null; draft.value = null; revision.value = null }
    // On failure companyId is left as it was, so the user stays on the company whose changes were
    // not saved.
    if (result.isFailure) { saveState.value = "error"; showMessage(message, error, "Guarda los cambios pendientes antes de cambiar de empresa.", true) }
    busy.value = false
}

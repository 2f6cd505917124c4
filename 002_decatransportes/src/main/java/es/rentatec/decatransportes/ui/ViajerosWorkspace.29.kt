/*
 * Reloads the passenger operations data for the selected company from the server and throws away
 * unsaved local edits. The function starts a coroutine guarded by a busy flag. Inside it, the
 * fetch and the merge run on the IO dispatcher while the save mutex is held. If the company is
 * still the same when they finish, the result replaces both the working and last-saved data, and
 * the pending drafts, seeds, warnings and conflict flags are cleared. On failure, local state is
 * kept and the snapshot conflict dialog is shown again.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal fun reloadServerDiscardingLocalChanges(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    saveState: MutableState<String>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    databaseSaveWarningShown: MutableState<Boolean>,
    directorySyncWarningShown: MutableState<Boolean>,
    servicesSyncWarningShown: MutableState<Boolean>,
    lastSavedTime: MutableState<String>,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    serviceSeed: MutableState<PassengerService?>,
    incidentRetrySeed: MutableState<PassengerIncident?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    snapshotConflict: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Returns at once while another operation is marked busy, so repeated taps do not start a
    // second reload.
    if (busy.value) return
    // The company is captured before launching so that the finished result can be compared with
    // whatever company is selected by then.
    val targetCompanyId = companyId.value
    scope.launch {
        busy.value = true
        saveState.value = "loading"
        runCatching {
            // Holding the save mutex keeps a save from running between the fetch and the merge.
            saveMutex.withLock {
                val fresh = withContext(Dispatchers.IO) { fetchFreshOps(api, token, targetCompanyId) }
                // The merge's return value is the data handed to onSuccess below.
                withContext(Dispatchers.IO) { mergeFetchedOps(targetCompanyId, fresh, documents) }
            }
        }.onSuccess { data ->
            // Ignore the result if the user switched company while reloading
            if (companyId.value == targetCompanyId) {
                opsData.value = data
                // Making the last-saved copy equal to the working copy marks the reloaded state as
                // having no unsaved changes.
                lastSavedData.value = data
                // Both ready markers point at this company, so database and directory work treat
                // it as loaded.
                databaseReadyCompanyId.longValue = targetCompanyId
                directoryReadyCompanyId.longValue = targetCompanyId
                databaseSaveWarningShown.value = false
                directorySyncWarningShown.value = false
                servicesSyncWarningShown.value = false
                lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                saveState.value = "saved"
                // The vehicle and contractor lists are rebuilt from the reloaded data rather than
                // kept from before the reload.
                savedVehicles.value = data.vehicles.map { SavedVehicle(it.internalName, it.plate) }
                savedContractors.value = data.clients.map { SavedContractor(it.name, it.taxId, it.address) }
                // Zero clears the pending service id, matching the nulls set on the other pending
                // values.
                pendingDecaServiceId.longValue = 0L
                pendingCanariasService.value = null
                serviceSeed.value = null
                incidentRetrySeed.value = null
                draft.value = null
                revision.value = null
                snapshotConflict.value = false
                documentOperationNeedsReview.value = false
                clientOperationNeedsReview.value = false
                showSnapshotConflictDialog.value = false
                showMessage(message, error, "Operativa recargada. Se han descartado los cambios locales que no estaban guardados.")
            }
        }.onFailure { failure ->
            if (failure is CancellationException) throw failure
            saveState.value = "error"
            // The dialog is reopened because nothing was discarded, so the user can retry or
            // choose another way out.
            showSnapshotConflictDialog.value = true
            showMessage(message, error, "No se pudo recargar: ${failure.message ?: "error de conexión"}. Tus cambios locales siguen disponibles.", true)
        }
        // Reached after success or after a failure that is not a cancellation, and allows the next
        // reload.
        busy.value = false
    }
}

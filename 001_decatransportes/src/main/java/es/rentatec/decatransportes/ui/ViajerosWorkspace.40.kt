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

// Reloads the operations data from the server, dropping unsaved local changes and resetting the
// screen state; the result is only applied if the selected company did not change meanwhile.
private fun reloadServerDiscardingLocalChanges(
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
    // Returns without doing anything while another operation has the screen marked busy.
    if (busy.value) return
    // Captured before launching so the result can be checked against the company selected when the
    // request started.
    val targetCompanyId = companyId.value
    scope.launch {
        busy.value = true
        saveState.value = "loading"
        val result = runCatching {
            // Holding the save mutex keeps a save from running between the fetch and the cache
            // write.
            saveMutex.withLock {
                val fresh = withContext(Dispatchers.IO) {
                    api.fetchPassengerOperations(token, targetCompanyId)
                }
                // The cache is keyed by the requested company, so it is written even if the user
                // switched company meanwhile.
                withContext(Dispatchers.IO) {
                    guardarCache(targetCompanyId, fresh, documents.value)
                }
            }
        }
        // A result for a company that is no longer selected is dropped without touching the screen
        // state.
        result.onSuccess { fresh ->
            if (companyId.value == targetCompanyId) {
                opsData.value = fresh
                // Setting both to the same data leaves nothing counted as unsaved.
                lastSavedData.value = fresh
                databaseReadyCompanyId.longValue = targetCompanyId
                directoryReadyCompanyId.longValue = targetCompanyId
                databaseSaveWarningShown.value = false
                directorySyncWarningShown.value = false
                servicesSyncWarningShown.value = false
                // 24-hour clock, e.g. 14:05.
                lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                saveState.value = "saved"
                savedVehicles.value = fresh.vehicles.map { SavedVehicle(it.internalName, it.plate) }
                savedContractors.value = fresh.clients.map { SavedContractor(it.name, it.taxId, it.address) }
                // 0L marks that no service is pending.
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
                showMessage(
                    message,
                    error,
                    "Operativa recargada. Se han descartado los cambios locales que no estaban guardados."
                )
            }
        }.onFailure { loadError ->
            if (loadError is CancellationException) throw loadError
            // Local data is left as it was, and the conflict dialog reopens so the user can choose
            // again.
            saveState.value = "error"
            showSnapshotConflictDialog.value = true
            showMessage(
                message,
                error,
                "No se pudo recargar: ${loadError.message ?: "error de conexión"}. Tus cambios locales siguen disponibles.",
                true
            )
        }
        // Cleared on success and on failure, including when the result was dropped.
        busy.value = false
    }
}

package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

// Binds the workspace state so the reload can be passed around as a plain callback.
private fun reloadServerDiscardingLocalChangesAction(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    companyId: androidx.compose.runtime.MutableState<Long>,
    saveState: androidx.compose.runtime.MutableState<String>,
    saveMutex: kotlinx.coroutines.sync.Mutex,
    api: DecaApiClient,
    token: String,
    documents: androidx.compose.runtime.MutableState<List<DecaDocument>>,
    opsData: androidx.compose.runtime.MutableState<PassengerOpsData>,
    lastSavedData: androidx.compose.runtime.MutableState<PassengerOpsData?>,
    databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    directoryReadyCompanyId: androidx.compose.runtime.MutableLongState,
    databaseSaveWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    directorySyncWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    servicesSyncWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    lastSavedTime: androidx.compose.runtime.MutableState<String>,
    savedVehicles: androidx.compose.runtime.MutableState<List<SavedVehicle>>,
    savedContractors: androidx.compose.runtime.MutableState<List<SavedContractor>>,
    pendingDecaServiceId: androidx.compose.runtime.MutableLongState,
    pendingCanariasService: androidx.compose.runtime.MutableState<PassengerService?>,
    serviceSeed: androidx.compose.runtime.MutableState<PassengerService?>,
    incidentRetrySeed: androidx.compose.runtime.MutableState<PassengerIncident?>,
    draft: androidx.compose.runtime.MutableState<DecaDocument?>,
    revision: androidx.compose.runtime.MutableState<DecaDocument?>,
    snapshotConflict: androidx.compose.runtime.MutableState<Boolean>,
    documentOperationNeedsReview: androidx.compose.runtime.MutableState<Boolean>,
    clientOperationNeedsReview: androidx.compose.runtime.MutableState<Boolean>,
    showSnapshotConflictDialog: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
): () -> Unit = {
    reloadServerDiscardingLocalChanges(
        scope,
        busy,
        companyId,
        saveState,
        saveMutex,
        api,
        token,
        documents,
        opsData,
        lastSavedData,
        databaseReadyCompanyId,
        directoryReadyCompanyId,
        databaseSaveWarningShown,
        directorySyncWarningShown,
        servicesSyncWarningShown,
        lastSavedTime,
        savedVehicles,
        savedContractors,
        pendingDecaServiceId,
        pendingCanariasService,
        serviceSeed,
        incidentRetrySeed,
        draft,
        revision,
        snapshotConflict,
        documentOperationNeedsReview,
        clientOperationNeedsReview,
        showSnapshotConflictDialog,
        message,
        error
    )
}

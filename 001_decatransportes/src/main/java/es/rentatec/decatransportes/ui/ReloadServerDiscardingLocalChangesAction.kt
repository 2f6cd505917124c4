/*
 * Packages the many pieces of shared screen state needed to reload data from the server and
 * discard local edits into one object that can be used as a plain callback. Because it implements
 * a no-argument function type, it can be passed anywhere a () -> Unit click or dialog handler is
 * expected. When it is called, it forwards every captured reference, unchanged and in constructor
 * order, to the top-level reload helper. The coroutine scope, the save mutex, the API client and
 * the token are handed over together with the document, draft, warning, review and message flags.
 * Whatever resetting or network work happens is therefore decided entirely by that helper, not
 * here.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The 30 constructor parameters must stay in the same order as the helper's parameters, since
 * invoke passes them positionally. Several share types such as MutableState<Boolean> or
 * MutableLongState, so swapping two of them would still compile but would route the wrong flag.
 */
private class ReloadServerDiscardingLocalChangesAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val companyId: MutableState<Long?>,
    private val saveState: MutableState<String>,
    private val saveMutex: Mutex,
    private val api: DecaApiClient,
    private val token: String?,
    private val documents: MutableState<List<DecaDocument>>,
    private val opsData: MutableState<PassengerOpsData>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val databaseReadyCompanyId: MutableLongState,
    private val directoryReadyCompanyId: MutableLongState,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val directorySyncWarningShown: MutableState<Boolean>,
    private val servicesSyncWarningShown: MutableState<Boolean>,
    private val lastSavedTime: MutableState<String>,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val pendingDecaServiceId: MutableLongState,
    private val pendingCanariasService: MutableState<PassengerService?>,
    private val serviceSeed: MutableState<PassengerService?>,
    private val incidentRetrySeed: MutableState<PassengerIncident?>,
    private val draft: MutableState<DecaDocument?>,
    private val revision: MutableState<DecaDocument?>,
    private val snapshotConflict: MutableState<Boolean>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
    private val clientOperationNeedsReview: MutableState<Boolean>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>
) : () -> Unit {
    // The helper is called without suspending; the caller's scope is passed along instead of being
    // used here. Its result must be Unit for this override to satisfy the function type.
    override fun invoke() = reloadServerDiscardingLocalChanges(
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

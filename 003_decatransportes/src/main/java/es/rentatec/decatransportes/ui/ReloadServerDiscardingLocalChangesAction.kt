/*
 * Builds a no-argument callback that, when invoked, runs reloadServerDiscardingLocalChanges. It
 * passes along the scope, API client, token and all the screen state that routine receives.
 * Calling the builder starts nothing, since the work waits until the returned lambda runs.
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
 * Because the body after = is a lambda, this returns () -> Unit rather than running the reload.
 * The MutableState and MutableLongState holders are captured by reference, so the reload reads
 * their values at invocation time. The token, by contrast, is fixed to the String given here, so a
 * new token needs a new callback. The arguments keep the parameter order.
 */
fun ReloadServerDiscardingLocalChangesAction(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  companyId: MutableState<Long?>,
  saveState: MutableState<String>,
  saveMutex: Mutex,
  api: DecaApiClient,
  token: String,
  documents: MutableState<List<DecaDocument>>,
  opsData: MutableState<PassengerOpsData?>,
  lastSavedData: MutableState<PassengerOpsData?>,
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
  draft: MutableState<DecaDocument>,
  revision: MutableState<DecaDocument?>,
  snapshotConflict: MutableState<Boolean>,
  documentOperationNeedsReview: MutableState<Boolean>,
  clientOperationNeedsReview: MutableState<Boolean>,
  showSnapshotConflictDialog: MutableState<Boolean>,
  message: MutableState<String?>,
  error: MutableState<Boolean>
) = {
  reloadServerDiscardingLocalChanges(scope, busy, companyId, saveState, saveMutex, api, token, documents, opsData, lastSavedData, databaseReadyCompanyId, directoryReadyCompanyId, databaseSaveWarningShown, directorySyncWarningShown, servicesSyncWarningShown, lastSavedTime, savedVehicles, savedContractors, pendingDecaServiceId, pendingCanariasService, serviceSeed, incidentRetrySeed, draft, revision, snapshotConflict, documentOperationNeedsReview, clientOperationNeedsReview, showSnapshotConflictDialog, message, error)
}

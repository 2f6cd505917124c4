/*
 * Checks that a quote is still current and free to save, then calls flushLatest with the shared
 * save and reservation state. Being suspend, it must run in a coroutine and returns once that call
 * returns.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.sync.Mutex

suspend fun OpenFichaAfterFlush(
  identity: Triple<Long, Long, String>,
  currentQuoteIdentity: State<Triple<Long, Long, String>>,
  busy: MutableState<Boolean>,
  snapshotConflict: MutableState<Boolean>,
  companyId: MutableState<Long?>,
  showSnapshotConflictDialog: MutableState<Boolean>,
  lastSavedData: MutableState<PassengerOpsData?>,
  opsData: MutableState<PassengerOpsData?>,
  saveMutex: Mutex,
  quoteAcceptanceInFlight: MutableState<Boolean>,
  collaboratorTransferPaused: MutableState<Boolean>,
  api: DecaApiClient,
  token: String,
  saveState: MutableState<String>,
  lastSavedTime: MutableState<String>,
  databaseSaveWarningShown: MutableState<Boolean>,
  reservationView: MutableState<CircuitReservationView>,
  reservationRetryKey: MutableIntState
) {
  // check throws IllegalStateException with this message unless identity equals the current
  // identity, no save is busy and no snapshot conflict is flagged. In that case nothing is
  // flushed.
  check(identity == currentQuoteIdentity.value && !busy.value && !snapshotConflict.value) {
    "Espera al guardado o actualiza la operativa antes de abrir la ficha."
  }
  // Only identity.first is passed on, as the last argument.
  flushLatest(snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, identity.first)
}
